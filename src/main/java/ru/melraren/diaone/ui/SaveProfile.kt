/*
 * Adapts viewModel.saveProfile to a (UserProfileDraft) -> Unit callback and forwards the draft as
 * received.
 */
package ru.melraren.diaone.ui

import ru.melraren.diaone.data.UserProfileDraft

internal class SaveProfile(
    private val viewModel: DiaOneViewModel
) : Function1<UserProfileDraft, Unit> {
    override fun invoke(draft: UserProfileDraft) {
        viewModel.saveProfile(draft)
    }
}
