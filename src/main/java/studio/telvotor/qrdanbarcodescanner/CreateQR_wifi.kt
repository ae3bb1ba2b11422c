/*
 * Builds a Wi-Fi QR payload from an SSID, a password and a security type picked with radio
 * buttons, and sends it with a QR type to ResultCreateQR. The radio group's listener writes the
 * security field, and createWifi reads that field when the button is pressed. The banner ad uses
 * the same daily scheme as the contact screen. onCreate reads the stored count and date, onResume
 * compares the date with today, and the other lifecycle methods pause or destroy the ad.
 * WifiAdListener is given this activity.
 */
package studio.telvotor.qrdanbarcodescanner

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import app.qr.ui.AdPreferences
import app.qr.ui.WifiAdListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CreateQR_wifi : AppCompatActivity() {
	@JvmField var adShowCount: Int = 0
	@JvmField var maxAdShows: Int = 5
	@JvmField var lastAdDate: String ? = ""
	private var ssid: EditText ? = null
	private var password: EditText ? = null
	private var createButton: Button ? = null
	private var actionBar: ActionBar ? = null
	@JvmField var prefs: AdPreferences ? = null
	@JvmField var adView: AdView ? = null
	/**
	 * Default type, replaced in onCreate by the caller's type_qr extra, which is null when that
	 * extra is absent.
	 */
	private var qrType: String ? = "8"
	@JvmField var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
	private val timeFormat = SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault())
	
	
	/**
	 * Used as the T: value. It stays WPA until the radio group reports another choice, and the
	 * empty string leaves T: empty.
	 */
	private var security = "WPA"
	
	/**
	 * Only the SSID is required; an empty password gives an empty P: value. Both inputs are
	 * trimmed, so leading and trailing spaces never reach the payload.
	 */
	private fun createWifi(view: View) {
        
        val ssid = this.ssid ?.text.toString().trim()
        val password = this.password ?.text.toString().trim()
        
        if (ssid != "") {
            
            // SSID and password go in with \, ;, ,, " and : escaped. For example, "Home", WPA and
            // "pw;1" give "WIFI:S:Home;T:WPA;P:pw\;1;;". With no security the type is empty, as in
            // "WIFI:S:Home;T:;P:;;".
            val data = ("WIFI:S:" + escape(ssid) + ";T:"
            + security + ";P:"
            + escape(password) + ";;")
            val intent = Intent(this, ResultCreateQR::class.java)
            intent.putExtra("textqr", data)
            intent.putExtra("type_qr", qrType)
            startActivity(intent)
            
        } else {
        
            this.ssid ?.setError("Must be filled!")
        
        }
    }
    /**
     * Puts a backslash before each character that the WIFI: format reserves.
     */
    private fun escape(value: String) = value.replace("[\\\\;,:\"]".toRegex()) { "\\" + it.value }

    /**
     * Calls ResourceReleaser and destroys the ad, then finishes directly rather than through the
     * default back handling.
     */
    override fun onBackPressed() {
        ResourceReleaser.release()
        this.adView ?.destroy()
        finish()
    }
    override fun onResume() {
        super.onResume()
        
        val request : AdRequest = AdRequest.Builder().build()
        // A request is loaded and the listener reattached on every resume, before the daily check
        // runs.
        adView ?.loadAd(request)
        adView ?.setAdListener(WifiAdListener(this))
        
        val date = dateFormat.format(Date())
        // Same day: a count of 6 is over the cap of 5 and destroys the ad view, while 5 resumes
        // it. A new or empty stored date zeroes the count and saves today's key.
        if (lastAdDate == date) {
            if (adShowCount > maxAdShows) {
                adView ?.destroy()
            } else {
                adView ?.resume()
            }
        } else {
            //new day
            adShowCount = 0
            lastAdDate = date
            prefs ?.setClickCount(0)
            prefs ?.setDate(date)
            adView ?.resume()
        }
        
        
        
        
        
    }
    
    override fun onCreate(savedInstanceState: Bundle ?) {
        super.onCreate(savedInstanceState)
        this.actionBar = this.supportActionBar
        // Replaces the default type, giving null if the caller sent no type_qr.
        qrType = intent.getStringExtra("type_qr")
        setContentView(R.layout.create_qr_wifi)
        
        if (this.actionBar != null) {
            this.actionBar !!.setDisplayHomeAsUpEnabled(true)
        }
        if (this.actionBar != null) {
            this.actionBar !!.setHomeButtonEnabled(true)
        }
        
        
        //setup ad preferences
        prefs = AdPreferences(this)
        // The stored values must be loaded before onResume compares dates; the !! throws if
        // getClickCount returns null.
        adShowCount = prefs ?.getClickCount()!!
        lastAdDate = prefs ?.getDate()
        
        
        
        //setup ad
        adView = findViewById(R.id .adView)
        
        
        this.ssid = this.findViewById(R.id.et_ssid) as EditText?
        this.password = this.findViewById(R.id.et_password) as EditText?
        val radio = this.findViewById(R.id.radio) as RadioGroup
        
        
        val WPA = this.findViewById(R.id.rb_wpa) as RadioButton?
        val WEP = this.findViewById(R.id.rb_wep) as RadioButton?
        val NONE = this.findViewById(R.id.rb_none) as RadioButton?
        
        this.createButton = this.findViewById(R.id.bt_createqr) as Button
        this.createButton ?.setOnClickListener { v ->
            // Code here executes on main thread after user presses button
            createWifi(v)
        }
        
        // A checked id other than the three buttons leaves security unchanged.
        radio.setOnCheckedChangeListener { radioGroup, checkedId ->
            when (checkedId) {
                R.id.rb_wpa -> security = "WPA"
                R.id.rb_wep -> security = "WEP"
                R.id.rb_none -> security = ""
            }
        }
        
        
    }
    
    
    /**
     * Frees the ad view when the activity goes away.
     */
    override fun onDestroy() {
        if (adView != null) {
            adView ?.destroy()
        }
        super.onDestroy()
    }
    /**
     * The up arrow closes the screen; other items get the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    
    /**
     * Pauses the ad while hidden; onResume later resumes or destroys it.
     */
    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView ?.pause()
        }
    }
}
