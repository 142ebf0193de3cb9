/*
 * Shows the contact list: it gets a view model from the given factory, collects its friend flow
 * and draws it as an A–Z ordered list whose header holds the view model's default entry rows.
 * Clicking a default row sets one of four remembered flags. Each flag controls whether its dialog
 * is visible, and the dialog clears the flag when dismissed. Contact and group clicks from the
 * list and the dialogs go to the caller's callbacks. Only the list's Box sits inside the provider
 * for LocalContactViewModel; the dialogs are composed before it, outside that scope.
 */
package io.trtc.tuikit.atomicx.contactlist.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Badge
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.azorderedlist.AZOrderedList
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.azorderedlist.AZOrderedListItem
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.contactlist.ui.blacklist.BlacklistDialog
import io.trtc.tuikit.atomicx.contactlist.ui.friendapplication.FriendApplicationDialog
import io.trtc.tuikit.atomicx.contactlist.ui.groupapplication.GroupApplicationDialog
import io.trtc.tuikit.atomicx.contactlist.ui.mygroup.MyGroupDialog
import io.trtc.tuikit.atomicx.contactlist.utils.displayName
import io.trtc.tuikit.atomicx.contactlist.viewmodels.ContactListViewModel
import io.trtc.tuikit.atomicx.contactlist.viewmodels.ContactListViewModelFactory
import io.trtc.tuikit.atomicx.contactlist.viewmodels.DefaultContactItem
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactListStore

/**
 * Reading this local with no provider above it calls error(), which throws IllegalStateException.
 * Any composable that reads it must sit inside ContactList's CompositionLocalProvider.
 */
val LocalContactViewModel = compositionLocalOf<ContactListViewModel> {
    error("No ViewModel provided")
}

@Composable
public fun ContactList(
    modifier: Modifier = Modifier,
    onGroupClick: (ContactInfo) -> Unit = {},
    onContactClick: (ContactInfo) -> Unit = {},
    contactListViewModelFactory: ContactListViewModelFactory = ContactListViewModelFactory(ContactListStore.create()),
) {
    val colorTheme = LocalTheme.current.colors
    
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner and uses the
    // factory only when none exists yet. The same view model therefore survives recomposition.
    val viewModel: ContactListViewModel = viewModel(factory = contactListViewModelFactory)
    // The empty initial value lets the list draw with no rows before the flow first emits.
    val friendList by viewModel.friendList.collectAsState(initial = emptyList())

    // remember keeps these flags across recomposition only; a configuration change or process
    // restart resets them to false, which closes any open dialog.
    var showBlacklistContacts by remember { mutableStateOf(false) }
    var showMyGroupContacts by remember { mutableStateOf(false) }
    var showFriendApplicationContacts by remember { mutableStateOf(false) }
    var showGroupApplicationContacts by remember { mutableStateOf(false) }


    // Called on every recomposition. Each lambda only sets its flag, and the dialog below picks up
    // the change on the next recomposition.
    val defaultItems = viewModel.getDefaultItems(
        onClickMyGroups = { showMyGroupContacts = true },
        onClickBlacklist = {  showBlacklistContacts = true},
        onClickGroupInvitations = {    showGroupApplicationContacts = true },
        onClickFriendInvitations = {  showFriendApplicationContacts = true}
    )
    
    // Dialogs
    MyGroupDialog(
        isVisible = showMyGroupContacts,
        onDismiss = { showMyGroupContacts = false },
        onGroupClick = { onGroupClick(it) }
    )

    // Blacklist clicks reuse onContactClick, so the caller cannot tell whether a contact came from
    // the main list or the blacklist.
    BlacklistDialog(
        isVisible = showBlacklistContacts,
        onDismiss = { showBlacklistContacts = false },
        onContactClick = { onContactClick(it) }
    )
    
    FriendApplicationDialog(
        isVisible = showFriendApplicationContacts,
        onDismiss = { showFriendApplicationContacts = false }
    )
    
    // This dialog receives the store itself rather than the view model.
    GroupApplicationDialog(
        isVisible = showGroupApplicationContacts,
        contactListStore = viewModel.contactListStore,
        onDismiss = { showGroupApplicationContacts = false }
    )

    CompositionLocalProvider(LocalContactViewModel provides viewModel) {
        Box(
            modifier = modifier
                .background(color = colorTheme.bgColorOperate)
        ) {
            // Both values start at 0, which gives the list zero top padding.
            var headerHeightPx by remember { mutableStateOf(0) }
            var collapsePx by remember { mutableStateOf(0f) }
            
            // Top padding is headerHeightPx + collapsePx, clamped to 0..headerHeightPx and turned
            // into dp with the current density. For example, header 200px and collapse -80px give
            // 120px, while collapse -300px clamps to 0.
            AZOrderedList(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = with(LocalDensity.current) {
                        (headerHeightPx + collapsePx).coerceIn(0f, headerHeightPx.toFloat()).toDp()
                    }),
                dataSource = friendList.map {
                    // contactID gives each row a stable key, and extraData carries the full
                    // ContactInfo back so onItemClick can pass it to onContactClick.
                    AZOrderedListItem(
                        key = it.contactID,
                        label = it.displayName,
                        avatarUrl = it.avatarURL,
                        extraData = it
                    )
                },
                header = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The default rows are drawn in the order getDefaultItems returns them,
                        // above the lettered sections.
                        defaultItems.forEach { item ->
                            DefaultContactItem(
                                item = item,
                                onClick = { clickedItem -> clickedItem.onClick() }
                            )
                        }
                    }
                },
                onItemClick = { clickedItem ->
                    onContactClick(clickedItem.extraData)
                }
            )



        }

    }
}

@Composable
fun DefaultContactItem(
    item: DefaultContactItem,
    onClick: (DefaultContactItem) -> Unit
) {
    val colorTheme = LocalTheme.current.colors
    // Calling collectAsState without an initial value means badgeCount is a StateFlow, so its
    // current count shows at once.
    val badgeCount by item.badgeCount.collectAsState()

    // The fixed 52dp height minus 12dp of vertical padding on each side leaves 28dp for the title,
    // badge and arrow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clickable { onClick(item) }
            .background(color = colorTheme.bgColorInput)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take the leftover width and pushes the badge and arrow to the
        // right edge.
        Text(
            text = stringResource(item.titleResID),
            modifier = Modifier.weight(1f),
            color = colorTheme.textColorPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.W400
        )
        
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A count of zero or less hides the badge entirely instead of showing "0".
            if (badgeCount > 0) {
                Badge(text = badgeCount.toString())
            }
            
            // The null contentDescription marks the arrow as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorTheme.textColorSecondary
            )
        }
    }
}
