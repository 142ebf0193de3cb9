/*
 * Stands in for the TUIKit atomicx contact list pages the vendored slice lacks: the blacklist, the
 * friend and group application lists with their detail pages, my groups, and a selected contact
 * chip. Each is a titled page of contact rows over the atomicx core ContactListStore.
 */
package io.trtc.tuikit.atomicx.contactlist.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.contactlist.utils.displayName
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

@Composable
fun ContactPage(title: String, onBack: () -> Unit, modifier: Modifier = Modifier, content: LazyListScope.() -> Unit) {
    val colors = LocalTheme.current.colors
    Column(modifier.fillMaxSize().background(colors.bgColorOperate)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.contact_list_back)) }
            Text(title, color = colors.textColorPrimary)
        }
        LazyColumn(Modifier.fillMaxSize(), content = content)
    }
}

@Composable
fun ContactRow(contact: ContactInfo, onClick: () -> Unit = {}, trailing: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatarUrl = contact.avatarURL, name = contact.displayName)
        Text(contact.displayName, Modifier.weight(1f).padding(start = 12.dp), color = LocalTheme.current.colors.textColorPrimary)
        trailing()
    }
}

@Composable
fun AcceptRefuseButtons(onAccept: () -> Unit, onRefuse: () -> Unit) {
    TextButton(onClick = onRefuse) { Text(stringResource(R.string.contact_list_refuse)) }
    TextButton(onClick = onAccept) { Text(stringResource(R.string.contact_list_accept)) }
}
