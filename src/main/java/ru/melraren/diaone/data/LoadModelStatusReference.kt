/*
 * Binds modelStatus of one DiaOneApi into a suspend function value returning ForecastModelStatus
 * for a token.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 covers the token plus the continuation in the signature.
 */
internal class LoadModelStatusReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "modelStatus", "modelStatus(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> ForecastModelStatus {
    override suspend operator fun invoke(token: String): ForecastModelStatus = (receiver as DiaOneApi).modelStatus(token)
}
