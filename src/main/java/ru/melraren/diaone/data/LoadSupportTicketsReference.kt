/*
 * Exposes supportTickets of one captured DiaOneApi as a suspend token-to-SupportTicket-list
 * function value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadSupportTicketsReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "supportTickets", "supportTickets(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> List<SupportTicket> {
    /**
     * Each call issues a new api request with the given token; results are not stored.
     */
    override suspend operator fun invoke(token: String): List<SupportTicket> = (receiver as DiaOneApi).supportTickets(token)
}
