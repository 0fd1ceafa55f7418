/*
 * Turns the diaryFormData call of one captured DiaOneApi into a suspend function value taking a
 * token.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadDiaryFormDataReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "diaryFormData", "diaryFormData(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> DiaryFormData {
    /**
     * Receiver is the api passed to the constructor, so the cast holds.
     */
    override suspend operator fun invoke(token: String): DiaryFormData = (receiver as DiaOneApi).diaryFormData(token)
}
