/*
 * Provides composables for a settings screen. Group draws a titled, indented section; Property
 * gives each entry full width and 16dp of vertical padding; the typed editors render inside
 * Property and report edits through onValueChange, so the caller holds the value. IntProperty is
 * the exception and keeps its own text state. ChoosePropertyEnum and ChooseBuiltInCamera each
 * build a key-to-name map and hand it to ChooseProperty, which draws one radio row per entry.
 */
package hippo.webterminal.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import hippo.webterminal.android.devices.scanner.CodeScannerBuiltInCamera

@Composable
fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
    ) {

        // The title and content share this 16dp inset, and the inner column adds another 16dp on
        // each side, so content sits indented under the title.
        Column(
            Modifier
                .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium
            )
            Column(
                Modifier
                    .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 0.dp)
            ) {
                content()
            }
        }
    }
}

@Composable
fun Property(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(0.dp, 16.dp, 0.dp, 16.dp)
        ) { content() }
    }
}

@Composable
fun Label(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.labelLarge
    )
}

@Composable
fun TextProperty(label: String, value: String, onValueChange: (String) -> Unit) {
    Property {
        // TextProperty does not set singleLine, unlike IntProperty, so the field can grow to
        // several lines.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Label(label) },
            keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
        )
    }
}

@Composable
fun BooleanProperty(label: String, value: Boolean, onValueChange: (Boolean) -> Unit) {
    Property {
        // SpaceBetween places the label at the start and the switch at the far end of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Label(label)
            Switch(
                checked = value,
                onCheckedChange = onValueChange
            )
        }
    }
}

@Composable
fun IntProperty(label: String, value: Int, onValueChange: (Int) -> Unit) {
    // This state is created once from value and has no key, so a later change to value does not
    // reset the text shown.
    val textValue = remember { mutableStateOf(value.toString()) }
    Property {
        OutlinedTextField(
            value = textValue.value,
            onValueChange = remember(onValueChange) {
                { value ->
                    if (value.all { it.isDigit() }) {
                        textValue.value = value
                        // Input with any non-digit, such as "12a", is dropped before this point.
                        // Empty text reports 0, and so does a digit run past Int range such as
                        // "3000000000", because toIntOrNull gives null while the field still shows
                        // the digits.
                        onValueChange(value.toIntOrNull() ?: 0)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Label(label) },
            keyboardOptions =
                KeyboardOptions.Default.copy(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
            singleLine = true,
        )
    }
}

@Composable
inline fun <reified T : Enum<T>> ChoosePropertyEnum(
    label: String,
    value: T,
    noinline onValueChange: (T) -> Unit
) {
    // reified T, which needs inline, lets enumValues list the constants. associateWith keeps their
    // declaration order, so the radio rows follow that order and are labelled with each constant's
    // name.
    return ChooseProperty(
        label,
        enumValues<T>().associateWith { it.name },
        value,
        onValueChange
    )
}

@Composable
fun <T> ChooseProperty(
    label: String,
    values: Map<T, String>,
    value: T,
    onValueChange: (T) -> Unit
) {
    Property {
        Column(Modifier) {
            Label(label)
            // Rows follow the map's iteration order, one row for each entry.
            values.forEach { (key, name) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable(onClick = { onValueChange(key) }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The whole row and the button both select key. A button is marked only when
                    // key == value, so a value that is absent from the map leaves none selected.
                    RadioButton(
                        selected = key == value,
                        onClick = { onValueChange(key) }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(name)
                }
            }
        }
    }
}

@Composable
fun ChooseBuiltInCamera(
    label: String,
    value: String?,
    onValueChange: (String?) -> Unit
) {
    val context = LocalContext.current
    // The map starts empty, so no options are drawn until the effect below fills it.
    val values = remember { mutableStateOf(emptyMap<String?, String>()) }
    LaunchedEffect(Unit) {
        // With a Unit key, this runs once while the composable stays in composition. mapKeys with
        // the same key returns a new map typed with nullable keys to match value.
        values.value = CodeScannerBuiltInCamera.availableCameras(context).mapKeys { it.key }
    }
    ChooseProperty(label, values.value, value, onValueChange)
}
