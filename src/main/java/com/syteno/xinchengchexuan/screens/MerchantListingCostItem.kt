/*
 * Draws the listing cost row at a given index and turns its edit and delete actions into
 * AppIntents sent through dispatch.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.model.MerchantListingCostRecord

internal class MerchantListingCostItem(
    private val items: List<MerchantListingCostRecord>,
    private val canModify: Boolean,
    private val dispatch: (AppIntent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // When canModify is false the row is built read-only, and both callbacks carry the record
        // captured at this index.
        MerchantListingCostRow(
            record = record,
            readOnly = !canModify,
            onEdit = { dispatch(AppIntent.EditMerchantListingCost(record)) },
            onDelete = { dispatch(AppIntent.RequestDeleteMerchantListingCost(record)) }
        )
    }
}
