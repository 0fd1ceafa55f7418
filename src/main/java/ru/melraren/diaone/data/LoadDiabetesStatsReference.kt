/*
 * Exposes diabetesStats of a fixed DiaOneApi instance as a suspend token-to-list function value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 counts the token and the coroutine continuation named in the signature string.
 */
internal class LoadDiabetesStatsReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "diabetesStats", "diabetesStats(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> List<DiabetesStatsPeriod> {
    override suspend operator fun invoke(token: String): List<DiabetesStatsPeriod> = (receiver as DiaOneApi).diabetesStats(token)
}
