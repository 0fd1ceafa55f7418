/*
 * Packages the profile request of one DiaOneApi as a suspend function from token to
 * UserProfileSettings.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadProfileReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "profile", "profile(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> UserProfileSettings {
    /**
     * Delegates straight to the captured api with no extra handling.
     */
    override suspend operator fun invoke(token: String): UserProfileSettings = (receiver as DiaOneApi).profile(token)
}
