/*
 * Wraps DiaOneApi.mealAnalysisData, bound to one api instance, as a suspend function from token to
 * MealAnalysisSummary.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The recorded name mealAnalysisData matches the method invoke forwards to.
 */
internal class LoadMealAnalysisReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "mealAnalysisData", "mealAnalysisData(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> MealAnalysisSummary {
    override suspend operator fun invoke(token: String): MealAnalysisSummary = (receiver as DiaOneApi).mealAnalysisData(token)
}
