/*
 * Renders a section heading as a single lazy-list item.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Typed as a LazyItemScope extension, so it can be passed straight to item in a lazy list; 8 dp
 * vertical padding and titleSmall set it apart from neighbouring rows.
 */
internal val MembersTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "اعضا",
        modifier = Modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.titleSmall,
    )
}
