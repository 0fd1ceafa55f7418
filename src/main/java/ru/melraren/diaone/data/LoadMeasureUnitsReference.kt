/*
 * Exposes the measureUnits call of one DiaOneApi as a suspend token-to-MeasureUnitOption-list
 * function value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadMeasureUnitsReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "measureUnits", "measureUnits(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> List<MeasureUnitOption> {
    /**
     * Suspends until the api returns; exceptions from the request reach the caller unchanged.
     */
    override suspend operator fun invoke(token: String): List<MeasureUnitOption> = (receiver as DiaOneApi).measureUnits(token)
}
