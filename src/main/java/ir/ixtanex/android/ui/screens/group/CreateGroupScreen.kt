/*
 * Creates a group or a channel from a type toggle and a name field, then returns to the previous
 * screen. All form state lives in remembered states that are passed to small callback objects
 * instead of inline lambdas. The submit callback gets the scope, repository, completion action and
 * every state, so it can run the request, toggle loading, report errors into err and call onDone.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ir.ixtanex.android.data.repository.IxtanexRepository

/** New group or channel: type, name (at most 30 characters), create; back to the list on success. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGroupScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    // The repository is created once per composition and kept across recompositions.
    val repo = remember { IxtanexRepository(ctx) }
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val isChannel = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // Popping the back stack serves both the back arrow and a successful create.
    val onDone: () -> Unit = { nav.popBackStack() }
    Scaffold(topBar = { TopAppBar(title = { CreateGroupTitle(isChannel) }, navigationIcon = { CreateGroupBackButton(onDone) }) }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { CreateGroupTypeSelector(isChannel) }
            OutlinedTextField(
                name.value, CreateGroupNameChanged(name), Modifier.fillMaxWidth(), singleLine = true,
                label = { CreateGroupNameLabel(isChannel) }, supportingText = { CreateGroupNameCounter(name) },
            )
            // An error is shown only while err holds non-empty text.
            if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error)
            Button(
                onClick = CreateGroupSubmitClick(scope, repo, onDone, loading, name, isChannel, err),
                enabled = !loading.value && name.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { CreateGroupSubmitButtonContent(loading) }
        }
    }
}
