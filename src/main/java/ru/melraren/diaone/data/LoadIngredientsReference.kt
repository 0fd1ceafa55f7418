/*
 * Lets code hold the ingredients loader of one DiaOneApi as a plain suspend (String) ->
 * List<IngredientItem> value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package ru.melraren.diaone.data

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and signature strings identify the referenced api method.
 */
internal class LoadIngredientsReference(api: DiaOneApi) : FunctionReferenceImpl(2, api, DiaOneApi::class.java, "ingredients", "ingredients(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> List<IngredientItem> {
    override suspend operator fun invoke(token: String): List<IngredientItem> = (receiver as DiaOneApi).ingredients(token)
}
