package jp.solvitix.bousainavi

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val White = Color(0xFFFFFFFF)
internal val DarkGray = Color(0xFF424242)
internal val Gray = Color(0xFF9E9E9E)

@Composable
fun BousaiNaviTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Red, secondary = DarkGray),
        content = content,
    )
}
