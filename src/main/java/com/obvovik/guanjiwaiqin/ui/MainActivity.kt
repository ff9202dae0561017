/*
 * Builds one scrolling column of plain Views in code and wires its buttons to UserService,
 * LocationMonitor and PlaceBookStore. Network actions go through request, which runs them on an IO
 * coroutine and posts the LoginResult message back to the UI thread. Location changes reach the
 * screen through a global Compose snapshot write observer. The places list is re-read from
 * PlaceBookStore after each save. renderUser switches between the login panel and the user panel
 * depending on whether UserService.currentUser returns a user.
 */
package com.obvovik.guanjiwaiqin.ui

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import com.obvovik.guanjiwaiqin.data.place.PlaceBookStore
import com.obvovik.guanjiwaiqin.data.place.SavedPlace
import com.obvovik.guanjiwaiqin.service.LoginResult
import com.obvovik.guanjiwaiqin.service.UserService
import com.obvovik.guanjiwaiqin.util.location.LocationMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 唯一页面：验证码登录 / 当前用户 / 定位 / 收藏地点（代码构建的普通 View）
 */
class MainActivity : Activity() {

    /**
     * SupervisorJob keeps one failed request from cancelling the scope for later ones; IO because
     * the actions wait on the network; cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var monitor: LocationMonitor
    /**
     * Kept so onDestroy can dispose it, because the write observer is registered globally and
     * would otherwise outlive this activity.
     */
    private var stateObserver: ObserverHandle? = null

    private lateinit var phoneInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var loginPanel: LinearLayout
    private lateinit var userPanel: LinearLayout
    private lateinit var userText: TextView
    private lateinit var messageText: TextView
    private lateinit var locationText: TextView
    private lateinit var placeNameInput: EditText
    private lateinit var placesText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setPadding takes raw pixels, not dp.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }

        phoneInput = input("手机号", InputType.TYPE_CLASS_PHONE)
        codeInput = input("验证码", InputType.TYPE_CLASS_NUMBER)
        // Both buttons read the trimmed inputs at click time; blank or malformed values are
        // refused by UserService, whose message then appears in messageText.
        loginPanel = column(phoneInput, codeInput,
            button("获取验证码") { request { UserService.sendSmsCode(phoneInput.text.toString().trim()) } },
            button("登录") { request { UserService.loginBySms(phoneInput.text.toString().trim(), codeInput.text.toString().trim()) } })
        userText = TextView(this)
        // Logout is local and re-renders at once without touching messageText; deactivation goes
        // through request and re-renders only after the server answers.
        userPanel = column(userText,
            button("退出登录") { UserService.logout(); renderUser() },
            button("注销账号") { request { UserService.deactivateAccount() } })
        messageText = TextView(this)
        locationText = TextView(this)
        placeNameInput = input("地点名称", InputType.TYPE_CLASS_TEXT)
        placesText = TextView(this)
        listOf(loginPanel, userPanel, messageText, button("定位") { locate() }, locationText,
            placeNameInput, button("收藏当前位置") { savePlace() }, placesText).forEach(root::addView)
        setContentView(ScrollView(this).apply { addView(root) })

        monitor = LocationMonitor(this)
        // 定位状态是 Compose 快照状态：任一写入后在主线程刷新
        stateObserver = Snapshot.registerGlobalWriteObserver { runOnUiThread { renderLocation() } }
        // Initial render, needed because the observer only reacts to writes made after
        // registration.
        renderUser()
        renderLocation()
        renderPlaces()
    }

    override fun onDestroy() {
        stateObserver?.dispose()
        monitor.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Runs whether or not access was granted; relocate is left to report the denied case itself,
     * ending in DENIED as LocationMonitorTest shows.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        monitor.relocate()
    }

    /** 网络请求在后台执行，结果回主线程展示 */
    private fun request(action: suspend () -> LoginResult) {
        scope.launch {
            val result = action()
            runOnUiThread {
                messageText.text = result.message
                renderUser()
            }
        }
    }

    private fun locate() {
        // Without permission one tap asks for fine and coarse together, and
        // onRequestPermissionsResult then calls relocate, so the user need not tap again.
        if (!monitor.hasLocationPermission()) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            return
        }
        monitor.relocate()
    }

    private fun savePlace() {
        val name = placeNameInput.text.toString().trim()
        // Read once so the null check and the saved coordinates come from the same fix.
        val fix = monitor.fix
        messageText.text = when {
            name.isBlank() -> "请输入地点名称"
            fix == null -> "尚未定位，无法收藏"
            else -> {
                // The name is also the id, so saving under an existing name replaces that entry,
                // as PlaceBookStoreTest shows for same-id upserts, and stamps it with the current
                // time.
                PlaceBookStore.upsert(this, SavedPlace(name, name, fix.latitude, fix.longitude, monitor.address, System.currentTimeMillis()))
                renderPlaces()
                "已收藏：$name"
            }
        }
    }

    private fun renderUser() {
        val user = UserService.currentUser()
        loginPanel.visibility = if (user == null) View.VISIBLE else View.GONE
        userPanel.visibility = if (user == null) View.GONE else View.VISIBLE
        // The text is only set when logged in; when logged out the whole panel is gone, so older
        // text is never seen.
        if (user != null) userText.text = "当前用户：${user.name}  手机：${user.phone}  ID：${user.userId}"
    }

    private fun renderLocation() {
        val fix = monitor.fix
        // listOfNotNull drops every null line, so before a first fix only the state line and any
        // failReason are shown.
        locationText.text = listOfNotNull(
            "定位状态：${monitor.state}",
            monitor.failReason,
            fix?.let { "位置：${it.latitude}, ${it.longitude}（精度 ${it.accuracy} 米，${it.provider}）" },
            monitor.heading?.let { "方位：${it.toInt()}°" },
            monitor.address?.let { "地址：$it" },
        ).joinToString("\n")
    }

    private fun renderPlaces() {
        // Newest updatedAt first, so a re-saved place moves to the top on screen even though the
        // store keeps it in its old slot.
        val places = PlaceBookStore.load(this).sortedByDescending { it.updatedAt }
        // Each entry starts with a newline and the separator is empty, so every place gets its own
        // line under the header, and an empty list shows only the header.
        placesText.text = "收藏地点：" + places.joinToString("") { "\n${it.name}：${it.latitude}, ${it.longitude} ${it.address.orEmpty()}" }
    }

    private fun input(hint: String, type: Int) = EditText(this).apply { this.hint = hint; inputType = type }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }
}
