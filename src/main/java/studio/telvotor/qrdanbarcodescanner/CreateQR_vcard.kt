/*
 * Collects contact details from seven text fields, checks them in a fixed order, and on success
 * packs them into a vCard 3.0 text that is sent with a QR type to ResultCreateQR. A banner ad
 * shares the screen. onCreate reads a stored daily counter and date from AdPreferences, and
 * onResume loads the ad and compares that date with today to decide whether to keep the ad.
 * onPause, onDestroy and onBackPressed pause or destroy the ad. The counter fields are public JVM
 * fields, and the ad listener is given this activity.
 */
package studio.telvotor.qrdanbarcodescanner

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import app.qr.ui.AdPreferences
import app.qr.ui.VcardAdListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CreateQR_vcard : AppCompatActivity() {
	@JvmField var adShowCount: Int = 0
	/**
	 * Daily cap: the ad is destroyed only once adShowCount is greater than this, so with 5 it goes
	 * at a count of 6, not 5.
	 */
	@JvmField var maxAdShows: Int = 5
	@JvmField var lastAdDate: String ? = ""
	private var fullName: EditText ? = null
	private var organization: EditText ? = null
	private var jobTitle: EditText ? = null
	private var phone: EditText ? = null
	private var email: EditText ? = null
	private var url: EditText ? = null
	private var address: EditText ? = null
	private var createButton: Button ? = null
	private var actionBar: ActionBar ? = null
	@JvmField var prefs: AdPreferences ? = null
	@JvmField var adView: AdView ? = null
	/**
	 * Default type, replaced in onCreate by the caller's type_qr extra, which is null when that
	 * extra is absent; the value is passed on unchanged.
	 */
	private var qrType: String ? = "1"
	/**
	 * Gives a digits-only day key, so two calls on the same day give equal strings and a new day
	 * gives a different one.
	 */
	@JvmField var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
	private val timeFormat = SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault())
	
	/**
	 * The checks are nested, so only the first failing field gets an error and later fields are
	 * not checked; a vCard is built only when all four checks pass.
	 */
	private fun createVCard(view: View) {
        
        val name = fullName ?.text.toString().trim()
        val organization = this.organization ?.text.toString().trim()
        val title = jobTitle ?.text.toString().trim()
        val phone = this.phone ?.text.toString().trim()
        val email = this.email ?.text.toString().trim()
        val url = this.url ?.text.toString().trim()
        val address = this.address ?.text.toString().trim()
        
        
        if(name != "")
        {
                
                if (phone != "") {
                    // Any text with at least one digit passes, so "abc" fails but "+62 (0)"
                    // passes.
                    if (phone.contains("0") || phone.contains("1") || phone.contains("2") || phone.contains("3") || phone.contains("4") || phone.contains("5") || phone.contains("6") || phone.contains("7") || phone.contains("8") || phone.contains("9")) {
                        // Only an @ and a dot are required, so an empty email fails while "a@b."
                        // passes.
                        if (email.toLowerCase().trim().contains("@") && email.toLowerCase().trim().contains(".")) {
                            if (url.toLowerCase().trim().indexOf("http://") == 0 || url.toLowerCase().trim().indexOf("https://") == 0 || url.toLowerCase().trim().indexOf("www.") == 0) {
                                val intent = Intent(this, ResultCreateQR::class.java)
                                // Text values get \, , and ; escaped, and empty fields still get their lines.
                                // For example, name "Ann" and phone "123" give "FN:Ann" and
                                // "TEL;TYPE=HOME,VOICE:123".
                                intent.putExtra("textqr",
                                "BEGIN:VCARD\nVERSION:3.0\nFN:${escape(name)}" +
                                "\nORG:${escape(organization)}" +
                                "\nTITLE:${escape(title)}" +
                                "\nTEL;TYPE=HOME,VOICE:$phone" +
                                "\nADR;TYPE=HOME:${escape(address)}" +
                                "\nEMAIL:$email" +
                                "\nURL:$url" +
                                "\nEND:VCARD")
                                intent.putExtra("type_qr", qrType)
                                startActivity(intent)
                            } else {
                                this.url ?.setError("invalid!")
                            }
                        }else{
                         this.email ?.setError("invalid!")
                            }
                    }else{
                    
                     this.phone ?.setError("invalid!")
                        }
                } else {
                
                 this.phone ?.setError("invalid!")
                }
            } else {
            
        
            this.fullName?.setError("Must be filled!")
        
        }
    }
    /**
     * Puts a backslash before each character that vCard text values reserve.
     */
    private fun escape(value: String) = value.replace("[\\\\,;]".toRegex()) { "\\" + it.value }

    /**
     * Calls ResourceReleaser and destroys the ad, then finishes the activity directly rather than
     * through the default back handling.
     */
    override fun onBackPressed() {
        ResourceReleaser.release()
        this.adView ?.destroy()
        finish()
    }
    
    override fun onResume() {
        super.onResume()
        
        // A new request is loaded and the listener reattached on every resume, before the daily
        // check below runs.
        val request : AdRequest = AdRequest.Builder().build()
        adView ?.loadAd(request)
        adView ?.setAdListener(VcardAdListener(this))
        
        val date = dateFormat.format(Date())
        // Same day: a stored count of 6 is over the cap of 5 and the ad view is destroyed, while a
        // count of 5 keeps it running.
        if (lastAdDate == date) {
            if (adShowCount > maxAdShows) {
                adView ?.destroy()
            } else {
                adView ?.resume()
            }
        } else {
            //new day
            adShowCount = 0
            // A different or empty stored date counts as a new day, so the counter is zeroed and
            // both the count and today's key are written back to preferences.
            lastAdDate = date
            prefs ?.setClickCount(0)
            prefs ?.setDate(date)
            adView ?.resume()
        }
        
        
        
    }
    
    override fun onCreate(savedInstanceState: Bundle ?) {
        super.onCreate(savedInstanceState)
        this.actionBar = this.supportActionBar
        qrType = intent.getStringExtra("type_qr")
        setContentView(R.layout.create_qr_vcard)
        
        
        
        if (this.actionBar != null) {
            this.actionBar !!.setDisplayHomeAsUpEnabled(true)
        }
        if (this.actionBar != null) {
            this.actionBar !!.setHomeButtonEnabled(true)
        }
        
        
        //setup ad preferences
        prefs = AdPreferences(this)
        // Read here so that onResume, which runs after onCreate, compares against stored values;
        // the !! throws if getClickCount returns null.
        adShowCount = prefs ?.getClickCount()!!
        lastAdDate = prefs ?.getDate()
        
        //setup ads
        adView = findViewById(R.id .adView)
        
        
        
        
        
        
        fullName = this.findViewById(R.id.et_fullnane) as EditText?
        organization = this.findViewById(R.id.et_org) as EditText?
        jobTitle = this.findViewById(R.id.et_title) as EditText?
        phone = this.findViewById(R.id.et_phone) as EditText?
        email = this.findViewById(R.id.et_email) as EditText?
        url = this.findViewById(R.id.et_url) as EditText?
        address = this.findViewById(R.id.et_address) as EditText?
        createButton = this.findViewById(R.id.bt_createqr) as Button
        
        // The button is the only way into createVCard.
        this.createButton ?.setOnClickListener {
            v -> createVCard(v);
        }
        
        
    }
    
    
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
     * Pauses the ad while the screen is hidden; onResume later resumes or destroys it.
     */
    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView ?.pause()
        }
    }
}
