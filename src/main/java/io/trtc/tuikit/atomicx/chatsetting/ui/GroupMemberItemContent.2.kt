package io.trtc.tuikit.atomicx.chatsetting.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember
import io.trtc.tuikit.atomicxcore.api.contact.GroupMemberRole

class GroupMemberItemContent(
    private val items: List<GroupMember>,
    private val isSelectionMode: Boolean,
    private val selectedMembers: Set<String>,
    private val currentUserRole: GroupMemberRole,
    private val onSelectionChanged: (String, Boolean) -> Unit,
    private val onMemberClick: (GroupMember) -> Unit,
    private val selectedGroupMemberForActionDelegate: MutableState<GroupMember?>,
    private val showActionSheetDelegate: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var flags: Int = changed
        var dirty: Int = flags
        // Record whether the scope and index parameters changed since the last composition.
        if (flags and 0x6 == 0) {
            dirty = dirty or if (composer.changed(item)) 0x4 else 0x2
        }
        // The same check for index, using bits 0x20 and 0x10.
        if (flags and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs unless the dirty bits match the unchanged pattern 0x92; otherwise the
        // previous output is kept.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index must be valid for items.
            val member = items[index]
            // Must stay paired with endReplaceGroup below.
            composer.startReplaceGroup(-532203523)
            sourceInformation(
                composer,
                "CN(member)*195@7790L115,198@7947L762,190@7486L1245:GroupMemberList.kt#t08hqq"
            )
            // Selection is matched by userID, so two member objects with the same ID share one
            // state.
            val isSelected = selectedMembers.contains(member.userID)

            sourceInformationMarkerStart(composer, 1783956060, "CC(remember):GroupMemberList.kt#9igjgp")
            // Rebuild only when the callback or the member instance changes, so the row otherwise
            // gets the same handler instance.
            val selectionInputsChanged =
                composer.changed(onSelectionChanged) or composer.changedInstance(member)
            // Remembered slots are read in call order, so these two remember blocks must keep
            // their order.
            var rememberedSelectionHandler = composer.rememberedValue()
            if (selectionInputsChanged || rememberedSelectionHandler == Composer.Empty) {
                rememberedSelectionHandler = GroupMemberSelectionHandler(onSelectionChanged, member)
                composer.updateRememberedValue(rememberedSelectionHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val selectionHandler = rememberedSelectionHandler as (Boolean) -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1783961731, "CC(remember):GroupMemberList.kt#9igjgp")
            // Keyed on the role's ordinal, not the role object. The two state delegates are not
            // part of the key.
            val clickInputsChanged = composer.changed(isSelectionMode) or
                composer.changed(onMemberClick) or
                composer.changed(currentUserRole.ordinal)
            var rememberedClickHandler = composer.rememberedValue()
            if (clickInputsChanged || rememberedClickHandler == Composer.Empty) {
                rememberedClickHandler = GroupMemberClickHandler(
                    isSelectionMode,
                    onMemberClick,
                    currentUserRole,
                    selectedGroupMemberForActionDelegate,
                    showActionSheetDelegate
                )
                composer.updateRememberedValue(rememberedClickHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val clickHandler = rememberedClickHandler as (GroupMember) -> Unit
            sourceInformationMarkerEnd(composer)

            GroupMemberItem(
                member,
                isSelectionMode,
                isSelected,
                currentUserRole,
                selectionHandler,
                clickHandler,
                composer,
                0x0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
