/*
 * Binds one DiaOneApi instance to its capabilities call, exposing it as a suspend function from
 * token to AppCapabilities.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadCapabilitiesReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "capabilities", "capabilities(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> AppCapabilities {
    /**
     * Forwards the token; api failures propagate to the caller.
     */
    override suspend operator fun invoke(token: String): AppCapabilities = (receiver as DiaOneApi).capabilities(token)
}
