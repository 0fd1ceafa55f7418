/*
 * Wraps the trainModel call of one DiaOneApi as a suspend function from token to JobRequestResult.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TrainModelReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "trainModel", "trainModel(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> JobRequestResult {
    /**
     * Each invocation calls trainModel again; nothing deduplicates repeated calls.
     */
    override suspend operator fun invoke(token: String): JobRequestResult = (receiver as DiaOneApi).trainModel(token)
}
