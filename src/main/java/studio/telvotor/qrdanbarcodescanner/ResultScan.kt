/*
 * Shows one scan result and turns it into actions the user can tap. onCreate reads the scanned
 * text, its format, two flags, a note and image bytes from the launching Intent, then opens the
 * history database and fills the views. It then calls parseScanResult, which sorts the text by its
 * leading prefix (web link, MECARD, vCard, tel, MATMSG, SMSTO, WIFI, or anything else) into the
 * rows, labels and label-id lists handed to ResultListAdapter, saving a history entry when the
 * result did not come from history. The share, copy and bookmark buttons work on the same fields,
 * and saving a bookmark shows a loaded interstitial ad or starts loading one. Banner ads are
 * rationed per day through AdPreferences, and call or contact actions go through
 * startPermissionedAction, which holds the Intent until the permission answer arrives.
 */
package studio.telvotor.qrdanbarcodescanner

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.qr.ui.AdPreferences
import app.qr.ui.BookmarkStore
import app.qr.ui.HistoryDbHelper
import app.qr.ui.ResultListAdapter
import app.qr.ui.ResultScanAdCallback
import app.qr.ui.ScanResultTracker
import app.qr.ui.ViewIds
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Activity whose fields hold both the raw result and the parts parsed from it; the public fields
 * and methods can be reached by the objects handed this activity (ResultListAdapter,
 * ScanResultTracker, ResultScanAdCallback).
 */
class ResultScan : AppCompatActivity() {

    /**
     * Raw scanned text from the "textresult" extra; parseScanResult and the share and bookmark
     * paths assert it is non-null.
     */
    private var resultText: String? = null
    private var resultFormat: String? = null
    /**
     * "0" means the result is new and each parse branch writes it to history; any other value, or
     * null, skips the write.
     */
    private var fromHistory: String? = null
    /**
     * "1" hides the bookmark button and shows the stored note instead.
     */
    private var isBookmarked: String? = null
    private var note: String? = ""
    /**
     * Encoded image from the "imgstr" extra; a length above 1 counts as having an image, so an
     * empty or one-byte array hides the image view and shares plain text.
     */
    private var imageBytes: ByteArray? = null

    private var resultImage: ImageView? = null
    /**
     * Counts telephone entries seen while parsing a contact; 0 triggers the extra save-contact
     * row, and 1 and 2 pick the phoneNumbers slot.
     */
    private var phoneCount = 0

    private var actionBar: ActionBar? = null
    private var resultList: RecyclerView? = null
    private var adapter: ResultListAdapter? = null

    // Ads
    @JvmField var prefs: AdPreferences? = null
    @JvmField var adView: AdView? = null
    /**
     * Ad counter for the day stored in lastAdDate; onResume resets it to 0 when the day changes
     * and drops the banner once it passes adThreshold.
     */
    @JvmField var adCounter = 0
    @JvmField val adThreshold = 5
    @JvmField var lastAdDate: String? = ""
    /**
     * Day key such as "20240131"; onResume compares keys as strings, so any change of day, forward
     * or back, counts as a new day.
     */
    @JvmField val adDateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Time the screen was opened, formatted by dateTimeFormat in onCreate and captured into the
     * bookmark dialog.
     */
    private var scanDate = ""
    /**
     * Only the most recent action waiting for a permission is kept; a second request overwrites
     * the first before the answer arrives.
     */
    private var pendingIntent: Intent? = null

    private var dbHelper: HistoryDbHelper? = null
    /**
     * Writable handle from dbHelper, shared by the history and bookmark writes; it must be opened
     * before parseScanResult runs.
     */
    private var database: SQLiteDatabase? = null

    private val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    @JvmField var interstitialAd: InterstitialAd? = null
    /**
     * Set while an interstitial request is in flight so loadInterstitialAd does not start a second
     * one.
     */
    private var adLoading = false

    /**
     * Name used for the history entry and shown in the bookmark dialog; each parse branch sets it,
     * falling back to the raw text.
     */
    private var title: String = ""
    /**
     * labels and labelIds are index-aligned lists for the adapter; entry i of labelIds is the
     * action code for entry i of labels.
     */
    private var labels: MutableList<String> = ArrayList()
    private var labelIds: MutableList<String> = ArrayList()
    /**
     * Only the single-action branches fill this list; the contact branches leave it as it was.
     */
    private var links: MutableList<String> = ArrayList()
    private var contactName = ""
    var displayName = ""
    var email = ""
    var address = ""
    var organization = ""
    var subject = ""
    var emailBody = ""
    var smsNumber: String = ""
    var smsBody: String = ""
    var wifiSsid: String = ""
    var wifiPassword: String = ""
    /**
     * Two extra contact numbers: the first number found only produces rows, the second goes to
     * slot 0, the third to slot 1, and later ones only produce rows.
     */
    val phoneNumbers: Array<String?> = arrayOfNulls(2)
    /**
     * Action rows keyed by their position as a decimal string ("0", "1", ...), each map holding
     * "label_id", "label" and "link"; the contact branches rebuild labels and labelIds from it in
     * key order.
     */
    var rows: HashMap<String, HashMap<String, String>> = HashMap()

    /**
     * With an image, the displayed bitmap is written to the private "images" folder, decoded back,
     * then copied to the cache folder so FileProvider can grant the receiving app read access;
     * without one, only the text is sent.
     */
    private fun shareResult(scan: View) {
        var sharedText: String? = resultText
        // The note is appended only when it has text, giving for example "text\n\nnote: abc".
        if (note.toString().isNotEmpty() && note != null) {
            sharedText += "\n\nnote: $note"
        }
        // Asserts imageBytes is non-null, so the launching Intent must always carry the "imgstr"
        // extra.
        if (imageBytes!!.size > 1) {
            val ivResult = findViewById<ImageView>(ViewIds.iv_result)
            // Takes the bitmap from the view rather than from imageBytes, so what is shared is
            // what onCreate decoded and displayed.
            val bitmap = (ivResult.drawable as BitmapDrawable).bitmap
            val cw = ContextWrapper(this)
            // MODE_PRIVATE keeps this folder inside the app; each share overwrites the same
            // image.png.
            val directory = cw.getDir("images", MODE_PRIVATE)
            val fileCheck = File(directory, "image.png")
            try {
                val stream = FileOutputStream(fileCheck)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed write of the first copy ends the share silently, with no chooser shown.
                return
            }
            // The absolute path is parsed as a Uri only to read its path back, so the same file is
            // reopened.
            val uri = Uri.parse(fileCheck.absolutePath)
            val loadedBytes: InputStream = FileInputStream(uri.path!!)
            val sharedBitmap = BitmapFactory.decodeStream(loadedBytes)
            loadedBytes.close()
            try {
                val file = cacheDir.toString() + "/" + "QR Code" + ".png"
                val quadraFile = File(file)
                FileOutputStream(quadraFile).use { sharedBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // The authority must match a provider declared by the app, and the cache file must
                // lie under one of its configured paths, or getUriForFile throws.
                val cachedUri = FileProvider.getUriForFile(this, "$packageName.provider", quadraFile)
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.putExtra(Intent.EXTRA_STREAM, cachedUri)
                share.putExtra(Intent.EXTRA_TEXT, sharedText)
                // A wildcard image type with EXTRA_TEXT lets receivers take the picture and the
                // text together.
                share.type = "image/*"
                startActivity(Intent.createChooser(share, "Share Result"))
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        } else {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            // NEW_TASK lets the chooser start even if the activity is not in the foreground.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            share.putExtra(Intent.EXTRA_TEXT, sharedText)
            startActivity(Intent.createChooser(share, "Share via"))
        }
    }

    /**
     * Captures the parsed title, scanDate, format and text when the dialog opens, so later changes
     * to those fields do not reach the saved bookmark; the view argument is not used.
     */
    private fun showBookmarkDialog(scan: View) {
        val catatan = title
        val waktu = scanDate
        val resultType = resultFormat!!
        val resultText = resultText!!
        val bookmarkViewDialog = LayoutInflater.from(this).inflate(studio.telvotor.qrdanbarcodescanner.R.layout.dialog_catatan, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(bookmarkViewDialog)
        dialogBuilder.setTitle("Bookmark")
        // Not cancelable, so only the Save or Cancel button closes it.
        dialogBuilder.setCancelable(false)
        // These locals shadow the title and note fields; from here to the end of the method, title
        // and note mean the dialog views.
        val title = bookmarkViewDialog.findViewById<TextView>(ViewIds.tv_content_ctt)
        val note = bookmarkViewDialog.findViewById<EditText>(ViewIds.etcatatan_ctt)
        val saveButton = bookmarkViewDialog.findViewById<Button>(ViewIds.dialogGo_ctt)
        val cancelButton = bookmarkViewDialog.findViewById<Button>(ViewIds.dialogCancel_ctt)
        title.text = catatan
        saveButton.text = "Save"
        cancelButton.text = "Cancel"
        note.hint = "add Note"
        // show() returns the dialog, which the button listeners need in order to dismiss it, so
        // the listeners are attached only after it exists.
        val dialog = dialogBuilder.show()
        saveButton.setOnClickListener { saveBookmark(note, catatan, waktu, resultType, resultText, dialog, it) }
        cancelButton.setOnClickListener { dismissDialog(dialog, it) }
    }

    /**
     * Stores the bookmark with the typed note under the row limit from AdPreferences, and on
     * success uses the save as the moment to show an interstitial.
     */
    private fun saveBookmark(
        note: EditText,
        title: String,
        waktu: String,
        resultType: String,
        resultText: String,
        dialog: AlertDialog,
        view: View,
    ) {
        val catatan = note.text.toString()
        val bookmark = BookmarkStore()
        // addBookmark receives the limit switch and size from prefs and returns whether the row
        // was written; prefs and database must already be set by onCreate.
        val saveToDb = bookmark.addBookmark(
            title,
            resultType,
            resultText,
            catatan,
            prefs!!.isLimitEnabled,
            prefs!!.limit,
            database!!,
        )
        if (saveToDb) {
            Toast.makeText(this, "Bookmarked", Toast.LENGTH_SHORT).show()
            // A ready interstitial is shown with ResultScanAdCallback attached; with none ready, a
            // load starts so a later save can show one.
            if (interstitialAd != null) {
                interstitialAd!!.fullScreenContentCallback = ResultScanAdCallback(this)
                interstitialAd!!.show(this)
            } else {
                loadInterstitialAd()
            }
        }
        // Runs whether or not the save succeeded, so a failed save closes the dialog with no
        // message.
        dialog.dismiss()
    }

    /**
     * Releases shared resources and the banner before finishing, the same exit the toolbar home
     * button takes apart from the release call.
     */
    override fun onBackPressed() {
        ResourceReleaser.release()
        adView?.destroy()
        finish()
    }

    /**
     * The order matters: prefs feed the ad counters, the database must be open and the list laid
     * out before parseScanResult saves history and attaches the adapter, and the views must exist
     * before the extras fill them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(studio.telvotor.qrdanbarcodescanner.R.layout.resultscan)
        actionBar = supportActionBar!!
        prefs = AdPreferences(this)
        // Restores the persisted ad counter and day key so the daily limit survives across
        // screens.
        adCounter = prefs!!.clickCount
        lastAdDate = prefs!!.date
        adView = findViewById(studio.telvotor.qrdanbarcodescanner.R.id.adView)

        // Opened with name "qrc" and version 3; the writable database stays open until onDestroy
        // closes the helper.
        dbHelper = HistoryDbHelper(this, "qrc", 3)
        database = dbHelper!!.writableDatabase
        resultList = findViewById(studio.telvotor.qrdanbarcodescanner.R.id.list)

        resultList!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeButtonEnabled(true)
        val extras = intent
        // Extra keys are read exactly as written, including "fromat" and "catatan"; the sending
        // screen must use the same spellings.
        resultText = extras.getStringExtra("textresult")
        resultFormat = extras.getStringExtra("fromat")
        fromHistory = extras.getStringExtra("history")
        isBookmarked = extras.getStringExtra("bookmark")
        note = extras.getStringExtra("catatan")
        imageBytes = extras.getByteArrayExtra("imgstr")
        scanDate = dateTimeFormat.format(Date())
        val textView = findViewById<TextView>(studio.telvotor.qrdanbarcodescanner.R.id.tv_result)
        val format = findViewById<TextView>(studio.telvotor.qrdanbarcodescanner.R.id.tv_type)
        val catatan = findViewById<TextView>(studio.telvotor.qrdanbarcodescanner.R.id.tv_catatan)
        val share = findViewById<ImageView>(studio.telvotor.qrdanbarcodescanner.R.id.iv_share)
        val copy = findViewById<ImageView>(studio.telvotor.qrdanbarcodescanner.R.id.iv_copy)
        val bookmark = findViewById<ImageView>(studio.telvotor.qrdanbarcodescanner.R.id.iv_bookmark)
        resultImage = findViewById(studio.telvotor.qrdanbarcodescanner.R.id.iv_result)
        // A bookmarked result cannot be bookmarked again; its note is shown only when non-empty,
        // as "note: text".
        if (isBookmarked == "1") {
            bookmark.visibility = View.GONE
            if (note.toString().isNotEmpty()) {
                catatan.text = "note: $note"
                catatan.visibility = View.VISIBLE
            } else {
                catatan.visibility = View.GONE
            }
        } else {
            bookmark.visibility = View.VISIBLE
            catatan.visibility = View.GONE
        }
        // The bytes are decoded into a bitmap here; shareResult later reads that same bitmap back
        // from the view.
        if (imageBytes!!.size > 1) {
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes!!.size)
            resultImage?.setImageBitmap(bitmap)
        } else {
            resultImage?.visibility = View.GONE
        }
        textView.text = resultText
        format.text = resultFormat
        share.setOnClickListener { shareResult(it) }
        // The copy button puts the whole result text on the clipboard.
        copy.setOnClickListener { selectAllOnFocus(textView, it) }
        bookmark.setOnClickListener { showBookmarkDialog(it) }
        // Asserts the result text is present; parsing also saves history and attaches the list
        // adapter.
        parseScanResult(resultText!!)
        // Starts loading an interstitial early so one may be ready when a bookmark is saved.
        loadInterstitialAd()
    }

    /**
     * Requests a banner, then applies the per-day limit: on the same day a counter above
     * adThreshold destroys the banner, otherwise it resumes; a new day zeroes the counter and
     * stores the new day in prefs.
     */
    override fun onResume() {
        super.onResume()
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
        adView?.adListener = ScanResultTracker(this)
        val todayDate = adDateFormat.format(Date())
        if (lastAdDate == todayDate) {
            // With adThreshold 5, a counter of 6 on the same day destroys the banner, while 5
            // still resumes it.
            if (adCounter > adThreshold) {
                adView?.destroy()
            } else if (adView != null) {
                adView!!.resume()
            }
        } else {
            // Both the field and the stored preference are reset, so the next screen opened today
            // starts from 0 as well.
            adCounter = 0
            lastAdDate = todayDate
            prefs?.clickCount = 0
            prefs?.date = todayDate
            if (adView != null) {
                adView!!.resume()
            }
        }
    }

    private fun parseScanResult(result: String) {
        val LinkResult = result.lowercase(Locale.getDefault()).trim { it <= ' ' }
        val http = LinkResult.indexOf("http://")
        val https = LinkResult.indexOf("https://")
        val mecard = result.lowercase(Locale.getDefault()).trim { it <= ' ' }.indexOf("mecard")
        val vCard = result.lowercase(Locale.getDefault()).trim { it <= ' ' }.indexOf("begin:vcard")
        val tel = result.lowercase(Locale.getDefault()).trim { it <= ' ' }.indexOf("tel:")
        val matMsg = result.lowercase(Locale.getDefault()).trim { it <= ' ' }.indexOf("matmsg:")
        val smsMsg = result.lowercase(Locale.getDefault()).trim { it <= ' ' }.indexOf("smsto:")
        val wifi = result.lowercase(Locale.getDefault()).trim { it <= ' ' }.indexOf("wifi:")
        /* Plain Website Link like http://google.com */if (http == 0 || https == 0) {
            // Link results add one row with action code "2" and use the full text as both link and
            // title; this branch adds to the existing lists instead of replacing them.
            labels.add(0, "Open website")
            labelIds.add(0, "2")
            links.add(0, resultText!!)
            val hashMap = HashMap<String, String>()
            hashMap["label_id"] = "2"
            hashMap["label"] = "Open Website"
            hashMap["link"] = resultText!!
            rows["0"] = hashMap
            title = resultText!!
            if (fromHistory == "0") {
                saveToHistory(resultText!!, resultFormat!!, resultText!!)
            }
        } else if (mecard == 0) {
            // example MECARD:N:name;TEL:number;EMAIL:address;;
            var result1 = result.replace("(?i)mecard:".toRegex(), "")
            val contactInfo = result1.split(UNESCAPED_SEMICOLON).dropLastWhile { it.isEmpty() }.toTypedArray()
            var i = 0
            var mecardRows = 0
            // mecardRows counts the rows written so far and doubles as the next row key, keeping
            // keys contiguous from "0".
            while (i < contactInfo.size) {
                contactInfo[i] = contactInfo[i].replace(";$".toRegex(), "")
                // Splits on unescaped colons only, so attr[0] is the field name and attr[1] its
                // value; values with a further colon are cut at it, which is why the url branch
                // reads the whole entry instead.
                val attr = contactInfo[i].split(UNESCAPED_COLON).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                unescape(attr)
                // "n:" at index 0 cannot match "fn:", so the N and FN fields stay apart; both
                // values go through capitalize, so "john" becomes "John".
                if (contactInfo[i].lowercase(Locale.getDefault()).indexOf("n:") == 0) {
                    if (attr.size > 1) {
                        contactInfo[i] = contactInfo[i].trim { it <= ' ' }
                        contactName = capitalize(attr[1])
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).indexOf("fn:") == 0) {
                    if (attr.size > 1) {
                        displayName = capitalize(attr[1])
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).indexOf("tel:") == 0) {
                    if (attr.size > 1) {
                        // The first number also adds a save-contact row ahead of its dial row,
                        // named after the display name, then the N name, then the number itself.
                        if (phoneCount == 0) {
                            if (displayName == "") {
                                displayName = contactName
                            }
                            val hashMap = HashMap<String, String>()
                            hashMap["label_id"] = "0"
                            hashMap["label"] = "Save Contact (" + (if (displayName.trim { it <= ' ' } == "") attr[1] else displayName) + ')'
                            hashMap["link"] = attr[1]
                            rows[Integer.toString(mecardRows)] = hashMap
                            mecardRows++
                        }
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "1"
                        hashMap["label"] = "Dial phone " + attr[1]
                        hashMap["link"] = attr[1]
                        rows[Integer.toString(mecardRows)] = hashMap
                        // Tracing "TEL:1;TEL:2;TEL:3": rows get save-contact and dial 1, dial 2,
                        // dial 3, while phoneNumbers ends as ["2", "3"].
                        if (phoneCount == 1) phoneNumbers[0] = attr[1]
                        if (phoneCount == 2) phoneNumbers[1] = attr[1]
                        phoneCount++
                        mecardRows++
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).indexOf("url:") == 0) {
                    if (attr.size > 1) {
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "2"
                        hashMap["label"] = "Open website " + contactInfo[i].replace("(?i)url:".toRegex(), "")
                        hashMap["link"] = contactInfo[i].replace("(?i)url:".toRegex(), "")
                        rows[Integer.toString(mecardRows)] = hashMap
                        mecardRows++
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).indexOf("email:") == 0) {
                    if (attr.size > 1) {
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "3"
                        hashMap["label"] = "Email to " + attr[1]
                        hashMap["link"] = attr[1]
                        rows[Integer.toString(mecardRows)] = hashMap
                        // Every email entry adds a row, but the email field keeps only values with
                        // "@" after the first character, otherwise it is cleared.
                        email = if (attr[1].indexOf("@") > 0) attr[1] else ""
                        mecardRows++
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).indexOf("adr:") == 0) {
                    if (attr.size > 1) {
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "4"
                        hashMap["label"] = "Search address on google "
                        hashMap["link"] = attr[1]
                        rows[Integer.toString(mecardRows)] = hashMap
                        address = if (attr[1] == "") "" else attr[1]
                        mecardRows++
                    }
                }
                i++
            }
            // A known name adds a final search row (code "5") and becomes the toolbar title.
            if (contactName != "" || displayName != "") {
                displayName = if (displayName == "") contactName else displayName
                supportActionBar?.title = displayName
                val hashMap = HashMap<String, String>()
                hashMap["label_id"] = "5"
                hashMap["label"] = "Search $displayName on google "
                hashMap["link"] = displayName
                rows[Integer.toString(mecardRows)] = hashMap
                mecardRows++
            }
            // Title falls back from display name to N name to the raw text; from the example above
            // the title is "John".
            title = if (displayName == "") contactName else displayName
            title = if (title == "") resultText!! else title
            if (fromHistory == "0") {
                saveToHistory(title, resultFormat!!, resultText!!)
            }
            // Labels are rebuilt from rows in key order "0" to mecardRows-1, so every row written
            // above has a matching label and action code; the example yields four rows.
            labels = ArrayList()
            labelIds = ArrayList()
            i = 0
            while (i < mecardRows) {
                val tempMap = rows[Integer.toString(i)]
                labels.add(i, tempMap!!["label"]!!)
                labelIds.add(i, tempMap["label_id"]!!)
                i++
            }
        } else if (vCard == 0) {
            // vCard example
            var vCardstr = result.replace("(?i)begin:vcard".toRegex(), "")
            // Removing the "version:" text leaves the version number on its own line, which
            // matches no branch; the split below then works line by line, CRLF or LF.
            vCardstr = vCardstr.replace("(?i)version:".toRegex(), "")
            vCardstr = vCardstr.replace("(?i)end:vcard".toRegex(), "")
            val contactInfo = vCardstr.split("\\r?\\n".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            var i = 0
            var mecardRows = 0
            while (i < contactInfo.size) {
                contactInfo[i] = contactInfo[i].replace(";$".toRegex(), "")
                // vCard lines split on every colon, not only unescaped ones; "TEL;TYPE=CELL:123"
                // gives attr[1] = "123".
                val attr = contactInfo[i].split(":").dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                unescape(attr)
                if (contactInfo[i].lowercase(Locale.getDefault()).indexOf("n:") == 0) {
                    if (attr.size > 1) {
                        contactInfo[i] = contactInfo[i].trim { it <= ' ' }
                        contactName = capitalize(attr[1])
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).indexOf("fn:") == 0) {
                    if (attr.size > 1) {
                        displayName = capitalize(attr[1])
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).startsWith("tel:") || contactInfo[i].lowercase(
                        Locale.getDefault()
                    ).startsWith("tel;") || contactInfo[i].lowercase(Locale.getDefault())
                        .startsWith("cell:") || contactInfo[i].lowercase(Locale.getDefault())
                        .startsWith("cell;") || contactInfo[i].lowercase(Locale.getDefault())
                        .startsWith("voice:") || contactInfo[i].lowercase(Locale.getDefault()).startsWith("voice;")
                ) {
                    // Matches "tel", "cell" or "voice" followed by ":" or ";", so typed lines such
                    // as "TEL;TYPE=HOME:555" are caught; the row logic is the same as in the
                    // MECARD branch.
                    if (attr.size > 1) {
                        if (phoneCount == 0) {
                            if (displayName == "") {
                                displayName = contactName
                            }
                            val hashMap = HashMap<String, String>()
                            hashMap["label_id"] = "0"
                            hashMap["label"] = "Save Contact (" + (if (displayName.trim { it <= ' ' } == "") attr[1] else displayName) + ')'
                            hashMap["link"] = attr[1]
                            rows[Integer.toString(mecardRows)] = hashMap
                            mecardRows++
                        }
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "1"
                        hashMap["label"] = "Dial phone " + attr[1]
                        hashMap["link"] = attr[1]
                        rows[Integer.toString(mecardRows)] = hashMap
                        if (phoneCount == 1) phoneNumbers[0] = attr[1]
                        if (phoneCount == 2) phoneNumbers[1] = attr[1]
                        phoneCount++
                        mecardRows++
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).startsWith("url:")) {
                    if (attr.size > 1) {
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "2"
                        hashMap["label"] = "Open website " + contactInfo[i].replace("(?i)url:".toRegex(), "")
                        hashMap["link"] = contactInfo[i].replace("(?i)url:".toRegex(), "")
                        rows[Integer.toString(mecardRows)] = hashMap
                        mecardRows++
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).startsWith("email:") || contactInfo[i].lowercase(
                        Locale.getDefault()
                    ).startsWith("email;")
                ) {
                    if (attr.size > 1) {
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "3"
                        hashMap["label"] = "Email to " + attr[1]
                        hashMap["link"] = attr[1]
                        rows[Integer.toString(mecardRows)] = hashMap
                        email = if (attr[1].indexOf("@") > 0) attr[1] else ""
                        mecardRows++
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).startsWith("adr:") || contactInfo[i].lowercase(
                        Locale.getDefault()
                    ).startsWith("adr;")
                ) {
                    if (attr.size > 1) {
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "4"
                        hashMap["label"] = "Search address on google "
                        hashMap["link"] = attr[1]
                        rows[Integer.toString(mecardRows)] = hashMap
                        address = if (attr[1] == "") "" else attr[1]
                        mecardRows++
                    }
                } else if (contactInfo[i].lowercase(Locale.getDefault()).startsWith("org:")) {
                    // ORG adds its own search row with code "5" besides the later name search row,
                    // and is kept in organization.
                    if (attr.size > 1) {
                        val hashMap = HashMap<String, String>()
                        hashMap["label_id"] = "5"
                        hashMap["label"] = "Search " + attr[1] + " on google "
                        hashMap["link"] = attr[1]
                        rows[Integer.toString(mecardRows)] = hashMap
                        organization = attr[1]
                        mecardRows++
                    }
                }
                i++
            }
            if (contactName != "" || displayName != "") {
                displayName = if (displayName == "") contactName else displayName
                supportActionBar?.title = displayName
                val hashMap = HashMap<String, String>()
                hashMap["label_id"] = "5"
                hashMap["label"] = "Search $displayName on google "
                hashMap["link"] = displayName
                rows[Integer.toString(mecardRows)] = hashMap
                mecardRows++
            }
            title = if (displayName == "") contactName else displayName
            title = if (title == "") resultText!! else title
            if (fromHistory == "0") {
                saveToHistory(title, resultFormat!!, resultText!!)
            }
            labels = ArrayList()
            labelIds = ArrayList()
            i = 0
            while (i < mecardRows) {
                val tempMap = rows[Integer.toString(i)]
                labels.add(i, tempMap!!["label"]!!)
                labelIds.add(i, tempMap["label_id"]!!)
                i++
            }
        } else if (tel == 0) {
            // "tel:+123" splits into "tel" and "+123"; with no number after the colon the branch
            // adds nothing and labels stay as they were.
            val telStr = resultText!!.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
            if (telStr.size > 1) {
                labels = ArrayList()
                labelIds = ArrayList()
                links = ArrayList()
                labels.add(0, "Dial phone " + telStr[1])
                labelIds.add(0, "1")
                links.add(0, telStr[1])
                val hashMap = HashMap<String, String>()
                hashMap["label_id"] = "1"
                hashMap["label"] = "Dial phone " + telStr[1]
                hashMap["link"] = telStr[1]
                rows["0"] = hashMap
                title = telStr[1]
                if (fromHistory == "0") {
                    saveToHistory(telStr[1], resultFormat!!, resultText!!)
                }
            }
        } else if (matMsg == 0) {
            // Only the all-lowercase and all-uppercase prefixes are removed; a mixed-case prefix
            // stays in the text and joins the first field's name.
            var matStr = resultText!!.replace("matmsg:", "").replace("MATMSG:", "")
            val attr = matStr.split(UNESCAPED_SEMICOLON).dropLastWhile { it.isEmpty() }.toTypedArray()
            var to = ""
            for (i in attr.indices) {
                val attr2 = attr[i].split(UNESCAPED_COLON).dropLastWhile { it.isEmpty() }.toTypedArray()
                unescape(attr2)
                if (attr2[0].lowercase(Locale.getDefault()) == "to") {
                    // A recipient without "@" after its first character counts as none, and the
                    // whole branch then adds no row.
                    if (attr2.size > 1) to = if (attr2[1].indexOf("@") > 0) attr2[1] else ""
                } else if (attr2[0].lowercase(Locale.getDefault()) == "sub") {
                    if (attr2.size > 1) subject = attr2[1]
                } else if (attr2[0].lowercase(Locale.getDefault()) == "body") {
                    if (attr2.size > 1) emailBody = attr2[1]
                }
            }
            // Only a valid recipient gives the one "Email to" row (code "3"); subject and body go
            // to their fields.
            if (to != "") {
                labels = ArrayList()
                labelIds = ArrayList()
                links = ArrayList()
                labels.add(0, "Email to $to")
                labelIds.add(0, "3")
                links.add(0, to)
                val hashMap = HashMap<String, String>()
                hashMap["label_id"] = "3"
                hashMap["label"] = "Email to $to"
                hashMap["link"] = to
                rows["0"] = hashMap
                title = to
                if (fromHistory == "0") {
                    saveToHistory(to, resultFormat!!, resultText!!)
                }
            }
        } else if (smsMsg == 0) {
            var smsStr = resultText!!
            smsStr = smsStr.replace("smsto:", "").replace("SMSTO:", "")
            // Example: "SMSTO:123:hello" gives number 123 and body hello. A body containing ":" is
            // kept whole.
            val attr = smsStr.split(":", limit = 2).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (attr[0] != "") smsNumber = attr[0]
            // the message part may be missing when only a number is encoded
            if (attr.size > 1 && attr[1] != "") smsBody = attr[1]
            // Without a number nothing is added, so the list shows no actions and no history is
            // saved.
            if (smsNumber != "") {
                labels = ArrayList()
                labelIds = ArrayList()
                links = ArrayList()
                labels.add(0, "Message to $smsNumber")
                labelIds.add(0, "7")
                links.add(0, smsNumber)
                val hashMap = HashMap<String, String>()
                hashMap["label_id"] = "7"
                hashMap["label"] = "Message to $smsNumber"
                hashMap["link"] = smsNumber
                rows["0"] = hashMap
                title = "SMS $smsNumber"
                if (fromHistory == "0") {
                    saveToHistory(title, resultFormat!!, resultText!!)
                }
            }
        } else if (wifi == 0) {
            // example WIFI:T:WPA;S:mynetwork;P:mypass;;
            var wifiStr = resultText!!.replace("wifi:", "").replace("WIFI:", "")
            // For "WIFI:T:WPA;S:mynetwork;P:mypass;;" the SSID is mynetwork and the password is
            // mypass. A ";" or ":" escaped by a backslash stays in the value.
            val attr = wifiStr.split(UNESCAPED_SEMICOLON).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i: String in attr) {
                val attr2 = i.split(UNESCAPED_COLON).dropLastWhile { it.isEmpty() }.toTypedArray()
                unescape(attr2)
                if (attr2[0].lowercase(Locale.getDefault()) == "s") {
                    if (attr2.size > 1) wifiSsid = attr2[1]
                } else if (attr2[0].lowercase(Locale.getDefault()) == "t") {
                    if (attr2.size > 1) {
                        if (!attr2[1].lowercase(Locale.getDefault()).startsWith("wpa")) {
                            val wifiType = attr2[1]
                        }
                    }
                } else if (attr2[0].lowercase(Locale.getDefault()) == "p") {
                    if (attr2.size > 1) wifiPassword = attr2[1]
                }
            }
            // A found SSID gives one "Connect to" row with code "6", and the title "Wifi <ssid>"
            // for history; the password stays in wifiPassword.
            if (wifiSsid != "") {
                labels = ArrayList()
                labelIds = ArrayList()
                links = ArrayList()
                labels.add(0, "Connect to $wifiSsid")
                labelIds.add(0, "6")
                links.add(0, wifiSsid)
                val hashMap = HashMap<String, String>()
                hashMap["label_id"] = "6"
                hashMap["label"] = "Connect to $wifiSsid"
                hashMap["link"] = wifiSsid
                rows["0"] = hashMap
                title = "Wifi $wifiSsid"
                if (fromHistory == "0") {
                    saveToHistory(title, resultFormat!!, resultText!!)
                }
            }
        } else {
            // Any other text becomes a single search row (code "5") whose link and title are the
            // full text.
            labels = ArrayList()
            labelIds = ArrayList()
            links = ArrayList()
            labels.add(0, "Search on google")
            labelIds.add(0, "5")
            links.add(0, resultText!!)
            val hashMap = HashMap<String, String>()
            hashMap["label_id"] = "5"
            hashMap["label"] = "Search on google"
            hashMap["link"] = resultText!!
            rows["0"] = hashMap
            title = resultText!!
            if (fromHistory == "0") {
                saveToHistory(resultText!!, resultFormat!!, resultText!!)
            }
        }
        val labelAdapter = resultList
        // The adapter is built after a branch has replaced or filled the lists, so it gets the
        // final label and code lists.
        adapter = ResultListAdapter(this, labels, labelIds)
        labelAdapter?.adapter = adapter
    }

    /**
     * Loads at most one interstitial at a time; a loaded ad is kept in interstitialAd until
     * something else clears it.
     */
    private fun loadInterstitialAd() {
        // Initialization is requested on every call; the callback does nothing, and the load below
        // does not wait for it.
        MobileAds.initialize(this) { onAdsInitialized(it) }
        // Returns early when a load is running or an ad is already held, so repeated calls never
        // queue extra requests.
        if (adLoading || interstitialAd != null) return
        adLoading = true
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                this@ResultScan.interstitialAd = interstitialAd
                adLoading = false
            }

            // The name resolves to the activity field, since the callback object has no property
            // of its own by that name; clearing it and the flag lets a later call try again.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAd = null
                adLoading = false
            }
        })
    }

    /**
     * Writes one history row through BookmarkStore with the same limit settings as bookmarks;
     * callers pass the parsed title as the name.
     */
    private fun saveToHistory(resultName: String, resultFormat: String, resultText: String) {
        val history = BookmarkStore()
        history.addHistory(
            resultName,
            resultFormat,
            resultText,
            prefs!!.isLimitEnabled,
            prefs!!.limit,
            database!!,
        )
    }

    /**
     * Closing the helper also closes the database opened from it, after the banner is torn down.
     */
    override fun onDestroy() {
        adView?.destroy()
        dbHelper?.close()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val idItem = item.itemId
        // The toolbar up arrow destroys the banner and finishes, like the back path.
        if (idItem == android.R.id.home) {
            if (adView != null) adView!!.destroy()
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pauses banner refresh while hidden; onResume resumes it or destroys it.
     */
    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    /**
     * Replays the held Intent when the request tied to it is granted; a denial shows a message
     * naming the feature, and unknown request codes are ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        val message: String
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL) {
            // An empty result array, which a cancelled request can give, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingIntent != null) {
                    startActivity(pendingIntent)
                }
                return
            }
            message = "Please grant call permission to use call feature"
        } else if (requestCode == MY_PERMISSIONS_REQUEST_CONTACT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingIntent != null) {
                    startActivity(pendingIntent)
                }
                return
            }
            message = "Please grant write contact permission to use save contact feature"
        } else {
            return
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun onAdsInitialized(status: InitializationStatus) {
        // no-op
    }

    /**
     * Needs at least one character: the first is upper-cased and the rest kept, so "doe" becomes
     * "Doe".
     */
    private fun capitalize(str: String): String {
        return str[0].uppercaseChar().toString() + str.substring(1)
    }

    /**
     * Drops the backslash before each escaped character in place, so "a\;b" becomes "a;b".
     */
    private fun unescape(values: Array<String>) {
        // Runs after the unescaped split, so separators inside a value survive the split and only
        // then lose their backslash.
        for (k in values.indices) values[k] = values[k].replace(ESCAPED_CHAR, "$1")
    }

    /**
     * Public entry for actions that need a permission: "call" checks CALL_PHONE, "contact" checks
     * WRITE_CONTACTS, and if it is missing the Intent is held and a request sent; with the
     * permission it starts at once.
     */
    fun startPermissionedAction(intent: Intent, feature: String) {
        if (feature == "call") {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CALL_PHONE,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                pendingIntent = intent
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    MY_PERMISSIONS_REQUEST_CALL,
                )
                return
            }
        } else if (feature == "contact") {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_CONTACTS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                pendingIntent = intent
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_CONTACTS),
                    MY_PERMISSIONS_REQUEST_CONTACT,
                )
                return
            }
        } else {
            // Any other feature string returns without starting the Intent.
            return
        }
        startActivity(intent)
    }

    private fun selectAllOnFocus(textView: TextView, view: View) {
        // Copies the full result to the clipboard under the label "result"; the view argument is
        // not used.
        textView.setSelectAllOnFocus(true)
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("result", textView.text))
    }

    /**
     * Public so callers holding this activity can report a failed Wi-Fi connection; the toast
     * names the SSID.
     */
    fun showWifiConnectError(ssid: String) {
        Toast.makeText(baseContext, "Filed connect to " + ssid, Toast.LENGTH_LONG).show()
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * The two request codes let onRequestPermissionsResult tell the call answer from the contact
     * answer.
     */
    companion object {
        private const val MY_PERMISSIONS_REQUEST_CALL = 1
        private const val MY_PERMISSIONS_REQUEST_CONTACT = 2

        /** Separators of the MECARD, MATMSG and WIFI formats, where a backslash escapes one. */
        private val UNESCAPED_SEMICOLON = "(?<!\\\\);".toRegex()
        private val UNESCAPED_COLON = "(?<!\\\\):".toRegex()
        /**
         * Matches a backslash and the one character after it; replacing with "$1" keeps that
         * character, so "\:" becomes ":" and "\\" becomes "\".
         */
        private val ESCAPED_CHAR = "\\\\(.)".toRegex()
    }
}
