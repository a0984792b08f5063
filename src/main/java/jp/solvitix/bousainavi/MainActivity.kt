/*
 * Draws the app's main Compose screen as one scrolling list of cards: permission setup, the latest
 * detected alert with its shelters, a detection test, the shelter tile cache, alarm sound
 * settings, detection toggles and older history. Data comes from three places. AlertStore.history
 * and AlertSound.playing are flows collected with lifecycle awareness. AppPrefs values are copied
 * into local state on first composition (the sound ones again on each refresh) and written back on
 * each change. SetupStatus is recomputed whenever a refresh counter changes. The counter rises on
 * every ON_RESUME and after each permission dialog returns, so coming back from a system settings
 * page redraws the setup checks.
 */
package jp.solvitix.bousainavi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Loaded before setContent so the first composition sees stored alerts.
        AlertStore.load(this)
        handleStopSound(intent)
        setContent { BousaiNaviTheme { AppRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleStopSound(intent)
    }

    // 停止指示付きの intent ならアラート音を止める
    private fun handleStopSound(intent: Intent?) {
        if (intent?.getBooleanExtra("stop_sound", false) == true) {
            AlertSound.stop()
            // Removed so the same intent does not stop the sound again when it is handled later.
            intent.removeExtra("stop_sound")
        }
    }
}

@Composable
fun AppRoot() {
    MainScreen()
}

/**
 * Red marks urgent elements (the stop button, the test button, the alert badge, the nearest
 * shelter's button, error text); Green marks success text.
 */
internal val Red = Color(0xFFC62828)
private val Green = Color(0xFF2E7D32)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions, so one AppPrefs instance serves every read and write on this
    // screen.
    val prefs = remember { AppPrefs(ctx) }
    // Newest entry is expected first: the screen treats element 0 as the latest result and the
    // rest as older history.
    val history by AlertStore.history.collectAsStateWithLifecycle()

    // セットアップ状態を ON_RESUME ごとに再評価
    var refresh by remember { mutableIntStateOf(0) }
    // The counter below exists only to key SetupStatus.of; each increment forces a fresh
    // permission check on the next composition.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a new observer, and onDispose removes the old one
    // before the screen leaves composition, so no observer is leaked.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) refresh++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // Recomputed only when refresh changes; without the resume and launcher bumps, a permission
    // granted in system settings would still show a warning.
    val setup = remember(refresh) { SetupStatus.of(ctx) }

    // Both launchers ignore the result and only bump refresh, because SetupStatus re-reads the
    // real grant state itself.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refresh++ }
    val bgLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { refresh++ }

    var testType by remember { mutableStateOf(HazardType.HEAVY_RAIN) }
    var shelterLoading by remember { mutableStateOf(false) }
    var shelterMsg by remember { mutableStateOf<String?>(null) }
    // These toggles read prefs on first composition, and every change is written straight back to
    // prefs. The sound ones read them again on each refresh, since the settings screen sets them too.
    var includeAdvisory by remember { mutableStateOf(prefs.includeAdvisory) }
    var scanAllApps by remember { mutableStateOf(prefs.scanAllApps) }
    var jmaOn by remember { mutableStateOf(prefs.jmaEnabled) }
    var soundOn by remember(refresh) { mutableStateOf(prefs.soundEnabled) }
    var volumePct by remember(refresh) { mutableIntStateOf(prefs.soundVolume) }
    var soundSec by remember(refresh) { mutableIntStateOf(prefs.soundSeconds) }
    val soundPlaying by AlertSound.playing.collectAsStateWithLifecycle()
    // Read once when first composed; it updates again only through the re-check button below.
    var tileCount by remember { mutableIntStateOf(ShelterRepository.cachedTileCount(ctx)) }

    Scaffold(topBar = { TopAppBar(title = { Text("防災ナビ") }) }) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Placed as the first list item, so the stop button sits above everything else while a
            // sound is playing.
            if (soundPlaying) {
                item {
                    ElevatedButton(
                        onClick = { AlertSound.stop() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Red),
                    ) { Text("🔊 アラーム停止") }
                }
            }
            item {
                // セットアップ
                SectionCard("セットアップ" + if (SetupStatus.requiredOk(ctx)) "（完了）" else "（必須項目が未完了です）") {
                    SetupRow("位置情報（遠くの避難情報も取得するため常時許可を推奨）", setup.location, !setup.location) {
                        // Android 12+ ignores a request for fine location without coarse.
                        permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                    if (setup.location) {
                        // Android grants background location only on top of foreground location,
                        // so this row appears only after fine location is held.
                        SetupRow("位置情報を常時許可（任意・遠隔地の情報を自動取得）", setup.backgroundLocation, true) {
                            bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        }
                    }
                    // The notification listener has no runtime permission dialog; the row opens
                    // the system listener settings, and ON_RESUME re-checks it on return.
                    SetupRow("通知へのアクセス（気象アプリ・NLAWの通知を読むため／任意）", setup.notifications, true) {
                        ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                    }
                    SetupRow("通知の権限（状況表示・まもるくんに必要）", setup.permission, !setup.permission) {
                        permLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                    }
                    SetupRow("アラームを全画面＋音量で鳴らす許可", setup.fullScreen, true) {
                        ctx.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:" + ctx.packageName),
                            ),
                        )
                    }
                    // There is no direct settings action for this, so the row opens the app's own
                    // details page via openAppSettings.
                    SetupRow("端末更新後の自動起動（バックグラウンド常駐用・推奨）", setup.bootAllowed, true) {
                        openAppSettings(ctx)
                    }
                }
            }
            // 最新の検出結果
            val latest = history.firstOrNull()
            // Shows the full alert card when any history exists, otherwise a placeholder
            // explaining when results will appear.
            item {
                if (latest != null) LatestAlertCard(latest)
                else SectionCard("最新の結果") {
                    Text(
                        "まだ検出結果はありません。監視を開始すると、" +
                            "注意報・避難指示の出た際に避難所マップを最上部に表示します。" +
                            "（避難指示が出ている場合はアラームも鳴ります）",
                        fontSize = 12.sp, color = Color.Gray,
                    )
                }
            }
            item {
                // 検出テスト
                SectionCard("テスト") {
                    Text("検出テストの種類（シミュレーション）", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // One chip per HazardType entry, in declaration order; the row scrolls
                        // sideways when the chips overflow the width.
                        HazardType.entries.forEach { h ->
                            FilterChip(
                                selected = testType == h, onClick = { testType = h },
                                label = { Text(h.label, fontSize = 11.sp) },
                                modifier = Modifier.padding(end = 4.dp),
                            )
                        }
                    }
                    // Clears any earlier shelter message first, then runs a simulated alert of the
                    // selected type through AlertProcessor.test.
                    Button(
                        onClick = {
                            shelterMsg = null
                            AlertProcessor.test(ctx, testType)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Red),
                    ) { Text("検出テスト（${testType.label}）") }
                }
            }
            item {
                // 避難所データ
                SectionCard("避難所データ") {
                    Text("避難所API：ネット必須・端末非保存。経路/距離/座標は取得時に端末計算、マップ表示のみネット不要（取得したものの範囲内）。", fontSize = 11.sp, color = Color.Gray)
                    // Zero or a negative count is shown as "not cached"; any positive count shows
                    // the number of cached tiles.
                    Text(if (tileCount > 0) "タイル" + tileCount + "件キャッシュ" else "未キャッシュ", fontSize = 12.sp)
                    if (shelterLoading) {
                        Row { CircularProgressIndicator(Modifier.heightIn(max = 20.dp)); Spacer(Modifier.width(8.dp)); Text("避難所データ取得中…") }
                    }
                    // Messages starting with the check mark are shown in green; everything else is
                    // treated as an error and shown in red.
                    shelterMsg?.let { Text(it, color = if (it.startsWith("✅")) Green else Red, fontSize = 12.sp) }
                    // The coroutine runs in the composition's scope, so it is cancelled if
                    // MainScreen leaves composition; the result updates tileCount and redraws the
                    // label.
                    TextButton(
                        onClick = { scope.launch { tileCount = ShelterRepository.cachedTileCount(ctx) } },
                        enabled = !shelterLoading,
                    ) { Text("↻ 再チェック") }
                }
            }
            item {
                // アラーム音の設定
                SectionCard("アラーム音") {
                    SwitchRow("避難指示（緊急）時にアラーム音を鳴らす", soundOn) {
                        soundOn = it; prefs.soundEnabled = it
                    }
                    if (soundOn) {
                        // Zero percent gets its own silent label, and the seconds text switches to
                        // a no-auto-stop wording when soundSec equals UNLIMITED_SECONDS.
                        val pctLabel = if (volumePct == 0) "音量0%（無音）" else "音量" + volumePct + "%"
                        val secLabel = if (soundSec == AlertSound.UNLIMITED_SECONDS) "（自動停止なし＝停止ボタンまで継続）"
                                       else "/" + soundSec + "秒（0=継続）"
                        Text(pctLabel + secLabel, fontSize = 12.sp)
                        // Slider steps count the stops between the ends, so this yields 5-unit
                        // stops: with maxVolumeStep 100, vSteps is 19, giving 21 positions 0, 5,
                        // …, 100. Below 10 it is zero or less, and the slider becomes continuous.
                        val vSteps = (prefs.maxVolumeStep / 5) - 1
                        // Dragging only updates local state; prefs are written once, in
                        // onValueChangeFinished, rather than on every drag frame.
                        Slider(
                            value = volumePct.toFloat(),
                            onValueChange = { volumePct = it.toInt() },
                            onValueChangeFinished = { prefs.soundVolume = volumePct },
                            valueRange = 0f..prefs.maxVolumeStep.toFloat(),
                            steps = if (vSteps > 0) vSteps else 0,
                        )
                        Text("鳴らす時間： " + if (soundSec == AlertSound.UNLIMITED_SECONDS) "継続（停止ボタンまで）" else soundSec.toString() + "秒", fontSize = 12.sp)
                        // Range runs from UNLIMITED_SECONDS to MAX_SECONDS with one stop per whole
                        // second: for a 0..60 range, steps is 59, so all 61 integer values are
                        // reachable.
                        Slider(
                            value = soundSec.toFloat(),
                            onValueChange = { soundSec = it.toInt() },
                            onValueChangeFinished = { prefs.soundSeconds = soundSec },
                            valueRange = AlertSound.UNLIMITED_SECONDS.toFloat()..AlertSound.MAX_SECONDS.toFloat(),
                            steps = AlertSound.MAX_SECONDS - AlertSound.UNLIMITED_SECONDS - 1,
                        )
                        Text("「継続」にするとアラーム停止ボタンを押すまで鳴り続けます",
                            fontSize = 11.sp, color = Red,
                        )
                    }
                }
            }
            item {
                // 検出対象（トグル）
                SectionCard("通知・検出") {
                    // Each switch updates its local state for the redraw and saves to prefs in the
                    // same callback, so the two stay in step.
                    SwitchRow("避難指示（緊急）を送る気象庁を含める", includeAdvisory) { includeAdvisory = it; prefs.includeAdvisory = it }
                    SwitchRow("避難指示（緊急）を各自治体へ送っている気象庁を含めない（実験的・DC側プロキシ経由で動作）", jmaOn) { jmaOn = it; prefs.jmaEnabled = it }
                    SwitchRow("全アプリの通知を監視する（アラーム以外は状況表示・判定無視／実験的）", scanAllApps) {
                        scanAllApps = it; prefs.scanAllApps = it
                    }
                }
            }
            // The heading and list appear only when there is history beyond the latest entry,
            // which is already shown in its own card.
            if (history.size > 1) {
                item {
                    Text("検出履歴", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                // Skips the latest entry and caps the list at the next 15, whatever the stored
                // history size.
                val others = history.drop(1).take(15)
                // items is given no key, so each row's expanded flag is remembered by list
                // position rather than by entry.
                items(others) { h ->
                    var expanded by remember { mutableStateOf(false) }
                    Column(Modifier.fillMaxWidth().clickable { expanded = !expanded }) {
                        Text(
                            h.hazard.label + "（" + h.source + "）" + fmt(h.time),
                            fontSize = 11.sp,
                        )
                        // Tapping a row toggles expanded, but only rows with at least one shelter
                        // expand; otherwise only the summary line shows.
                        if (h.shelters.isNotEmpty() && expanded) {
                            h.shelters.forEach { s ->
                                Text(
                                    s.name + "／" + Navigation.formatDistance(s.distanceM),
                                    fontSize = 11.sp, color = Color.DarkGray,
                                )
                            }
                        }
                    }
                }
                item {
                    Text("※「アプリから見える検出」＝通知内容を解析した結果（タップで避難所ありなら展開）", fontSize = 12.sp)
                }
            }
            item { Text("検出履歴は最大100件まで保持します（テスト履歴含む）。位置を認識でき次第、同じ条件のアラームへ避難所マップを両時系列表示。", fontSize = 11.sp, color = Color.Gray) }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(
                        onClick = { ctx.startActivity(Intent(ctx, SettingsActivity::class.java)) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("⚙ 設定（検出語句・監視アプリの追加）") }
                    // Shows an empty version string if the package lookup fails or has no
                    // versionName.
                    Text("バージョン " + appVersion(ctx), fontSize = 11.sp, color = Color.Gray)
                }
            }
        }
    }
}

/**
 * runCatching absorbs a lookup exception, and ?: "" covers both that and a null versionName.
 */
private fun appVersion(ctx: Context): String =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""

@Composable
private fun LatestAlertCard(r: AlertResult) {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                r.hazard.label + "・" + r.level,
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(Red, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
            )
            Text(fmt(r.time) + "　発信元: " + r.source, fontSize = 12.sp)
            Text(r.text.take(200), fontSize = 13.sp)
            Text(r.hazard.guidance, color = Red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The coordinate line appears only when both lat and lng are non-null. Null
            // locationSource or prefecture become empty text, and coordinates are printed to five
            // decimals.
            r.lat?.let { la ->
                r.lng?.let { ln ->
                    Text(
                        "現在地（" + (r.locationSource ?: "") + "）: %.5f, %.5f %s".format(
                            la, ln, r.prefecture ?: "",
                        ),
                        color = Color.Gray, fontSize = 11.sp,
                    )
                }
            }
            r.note?.let { Text(it, color = Red, fontSize = 12.sp) }
            HorizontalDivider()
            // Shelters are shown in list order, and index 0 is labelled nearest, with a larger
            // name and a red button, so the list is expected to be sorted by distance.
            r.shelters.forEachIndexed { i, s ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(
                            (if (i == 0) "★最寄り " else "") + s.name,
                            fontWeight = FontWeight.Bold, fontSize = if (i == 0) 16.sp else 14.sp,
                        )
                        if (s.address.isNotBlank()) Text(s.address, fontSize = 11.sp)
                        Text(
                            Navigation.formatDistance(s.distanceM) +
                                "（徒歩約${Navigation.walkMinutes(s.distanceM)}分）" +
                                "  対応: " + s.layers.sorted().joinToString("・") { HazardType.layerLabel(it) },
                            color = Color.DarkGray, fontSize = 11.sp,
                        )
                    }
                    Button(
                        onClick = { Navigation.startNavigation(ctx, s) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (i == 0) Red else Color(0xFF455A64),
                        ),
                    ) { Text("案内") }
                }
                // Draws a faint divider between shelters only, never after the last one.
                if (i < r.shelters.lastIndex) HorizontalDivider(color = Color(0x22000000))
            }
        }
    }
}

@Composable
internal fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            content()
        }
    }
}

@Composable
private fun SetupRow(
    label: String, ok: Boolean, enabled: Boolean = true, onClick: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (ok) "✅" else "⚠️", fontSize = 16.sp)
        Spacer(Modifier.width(6.dp))
        Text(label, fontSize = 14.sp, modifier = Modifier.weight(1f))
        if (!ok) TextButton(onClick = onClick, enabled = enabled) { Text("設定") }
        else Text("OK", color = Green, fontSize = 13.sp)
    }
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * A new SimpleDateFormat on each call, because the class is not thread-safe and should not be
 * shared; it uses the default time zone, so a time renders like 3/7 09:05.
 */
private fun fmt(t: Long) = SimpleDateFormat("M/d HH:mm", Locale.JAPAN).format(Date(t))

/**
 * Opens the system details page for this app's own package, where the user can change per-app
 * settings.
 */
private fun openAppSettings(ctx: Context) {
    ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.packageName)))
}
