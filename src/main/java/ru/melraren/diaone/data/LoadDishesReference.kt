/*
 * Packages the dishes request of one DiaOneApi as a suspend token-to-DishSummary-list function.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadDishesReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "dishes", "dishes(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> List<DishSummary> {
    /**
     * Each invocation makes a fresh api call; nothing is cached here.
     */
    override suspend operator fun invoke(token: String): List<DishSummary> = (receiver as DiaOneApi).dishes(token)
}
