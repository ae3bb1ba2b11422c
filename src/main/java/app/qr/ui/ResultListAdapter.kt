/*
 * Lists one row per scan-result label, with an icon chosen by its label id, and turns a tap into
 * an action. onRowClick looks the position up in resultScan.rows and uses its label_id and link.
 * It then adds a contact, places a call, opens a page or a search, writes an email or SMS, or
 * joins a Wi-Fi network. labels and labelIds share positions, and the count comes from labels.
 */
package app.qr.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.provider.ContactsContract
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import studio.telvotor.qrdanbarcodescanner.R
import studio.telvotor.qrdanbarcodescanner.ResultScan

class ResultListAdapter(
  var resultScan: ResultScan,
  val labels: List<String>,
  val labelIds: List<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private fun onRowClick(
    position: Int,
    view: View
  ) {
    // Rows are keyed by the position as text, so position 2 looks up "2". A missing row fails
    // every label_id test and falls through to the search branch.
    val row: HashMap<String, String>? = resultScan.rows.get(position.toString())

    var callAction: Intent? = null

    // Ids "0" and "1" go through startPermissionedAction with a tag. The others start an activity
    // directly, except Wi-Fi, which returns first.
    when {
      row?.get("label_id")
          .equals("0") -> {
        callAction = Intent(Intent.ACTION_INSERT)
        callAction.type = ContactsContract.Contacts.CONTENT_TYPE
        callAction.putExtra(ContactsContract.Intents.Insert.NAME, resultScan.displayName)
        callAction.putExtra(ContactsContract.Intents.Insert.PHONE, row?.get("link"))
        // The first two phoneNumbers entries are added only when longer than three characters, so
        // "123" is skipped and "1234" is kept.
        if (resultScan.phoneNumbers[0] != null) {
          if (resultScan.phoneNumbers[0]!!.length > 3) {
            callAction.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,
                resultScan.phoneNumbers[0])
          }
        }
        if (resultScan.phoneNumbers[1] != null) {
          if (resultScan.phoneNumbers[1]!!.length > 3) {
            callAction.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE,
                resultScan.phoneNumbers[1])
          }
        }
        if (resultScan.email != "") {
          callAction.putExtra(ContactsContract.Intents.Insert.EMAIL, resultScan.email)
        }
        if (resultScan.address != "") {
          callAction.putExtra(ContactsContract.Intents.Insert.POSTAL, resultScan.address)
        }
        if (resultScan.organization != "") {
          callAction.putExtra(ContactsContract.Intents.Insert.COMPANY, resultScan.organization)
        }
        resultScan.startPermissionedAction(callAction, "contact")
      }
      row?.get("label_id")
          .equals("1") -> {
        // ACTION_CALL places the call at once and needs the CALL_PHONE permission.
        callAction = Intent(Intent.ACTION_CALL,
            Uri.parse("tel:" + row?.get("link")))
        resultScan.startPermissionedAction(callAction, "call")
      }
      else -> {
        when {
          row?.get("label_id")
              .equals("2") -> {
            if (row?.get("link")!!.indexOf("http://") == 0 || row?.get("link")!!.indexOf("https://") == 0) {
              callAction = Intent(Intent.ACTION_VIEW,
                  Uri.parse(row?.get("link")))
            } else if (row?.get("link")!!.indexOf("www.") == 0) {
              callAction = Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://" + row?.get("link")))
            } else {
              callAction = Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://www.google.com/search?q=" + Uri.encode(row?.get("link"))))
            }
          }
          row?.get("label_id")
              .equals("3") -> {
            val uri = Uri.parse("mailto:" + row?.get("link"))
            callAction = Intent(Intent.ACTION_SENDTO, uri)
            callAction.putExtra(Intent.EXTRA_SUBJECT, resultScan.subject)
            callAction.putExtra(Intent.EXTRA_TEXT, resultScan.emailBody)
            // The mailto intent is wrapped in a chooser titled "send via".
            callAction = Intent.createChooser(callAction, "send via")
          }
          row?.get("label_id")
              .equals("7") -> {
            callAction = Intent(Intent.ACTION_VIEW)
            callAction.type = "vnd.android-dir/mms-sms"
            callAction.putExtra("address", resultScan.smsNumber)
            callAction.putExtra("sms_body", resultScan.smsBody)
          }
          row?.get("label_id")
              .equals("6") -> {
            var strSSID = resultScan.wifiSsid
            var strPassword = resultScan.wifiPassword
            // A single leading and trailing double quote is removed from the SSID and password.
            // The quotes are added back when the configuration is built below.
            if (strSSID.startsWith("\"")) {
              strSSID = strSSID.substring(1)
            }
            if (strSSID.endsWith("\"")) {
              strSSID = strSSID.substring(0, strSSID.length - 1)
            }

            if (strPassword.startsWith("\"")) {
              strPassword = strPassword.substring(1)
            }
            if (strPassword.endsWith("\"")) {
              strPassword = strPassword.substring(0, strPassword.length - 1)
            }

            val wmngr =
              resultScan.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val currentNetworkSsid = wmngr.connectionInfo.ssid

            // connectionInfo.ssid is reported inside double quotes, so the cleaned SSID is wrapped
            // the same way before comparing. A match only shows a toast.
            if (currentNetworkSsid == "\"" + strSSID + "\"") {
              Toast.makeText(resultScan.baseContext, "Connected to " + strSSID, Toast.LENGTH_LONG)
                  .show()
            } else {
              // If not connected, this opens Wi-Fi settings and turns Wi-Fi on if needed. It then
              // adds a pre-shared-key network, enables it with the others disabled, and
              // reconnects.
              resultScan.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))

              val wifiManager =
                resultScan.baseContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
              if (!wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
              }

              try {
                val networkSSID = strSSID
                val networkPass = strPassword

                val conf = WifiConfiguration()

                conf.SSID = java.lang.String.format("\"%s\"", networkSSID)
                conf.preSharedKey = java.lang.String.format("\"%s\"", networkPass)

                val wifiManager2 =
                  resultScan.baseContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val netId = wifiManager2.addNetwork(conf)
                wifiManager2.disconnect()
                wifiManager2.enableNetwork(netId, true)
                wifiManager2.reconnect()
              } catch (e: Exception) {
                // Any exception shows an error for the SSID on the UI thread and ends the click.
                resultScan.runOnUiThread {
                  resultScan.showWifiConnectError(strSSID)
                }
                return
              }

            }
            // Wi-Fi handles its own outcome, so it returns before the shared startActivity.
            return
          }
          else -> {
            callAction = Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.google.com/search?q=" + Uri.encode(row?.get("link"))))
          }
        }
        // Every branch that reaches here has set callAction.
        resultScan.startActivity(callAction)
      }
    }

  }

  override fun onBindViewHolder(
    holder: RecyclerView.ViewHolder,
    position: Int
  ) {
    (holder as IconLabelViewHolder).apply {
      label.text = labels[position]
      // The icon ids match onRowClick. "3" and "7" share the mail icon, and "4" shows a location
      // icon but opens a search when tapped.
      icon.setImageResource(when {
        labelIds[position] == "0" -> R.drawable.ic_contact_phone_black_24dp
        labelIds[position] == "1" -> R.drawable.ic_phone_black_24dp
        labelIds[position] == "2" -> R.drawable.ic_public_black_24dp
        labelIds[position] == "3" || labelIds[position] == "7" -> R.drawable.ic_mail_black_24dp
        labelIds[position] == "4" -> R.drawable.ic_location_on_black_24dp
        labelIds[position] == "6" -> R.drawable.ic_wifi_black_24dp
        else -> R.drawable.ic_search_black_24dp
      })
      rootView.setOnClickListener { view ->
        onRowClick(position, view)
      }
    }
  }

  /**
   * Each row uses the same layout and IconLabelViewHolder, so the cast in onBindViewHolder always
   * holds.
   */
  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ) = LayoutInflater.from(parent.context)
      .inflate(R.layout.isi_lv_resultscan, parent, false)
      .let {
        IconLabelViewHolder(it)
      }

  override fun getItemCount(): Int {
    return this.labels.size
  }
}
