/*
 * Builds the settings screen: it inflates the layout, wires each row to an action and fills the
 * profile block and language label from SettingsViewModel. Two local preference flags, fingerprint
 * login and coin display, are read into switches and written back when their rows are tapped.
 * Turning fingerprint on runs a BiometricPrompt, and its success callback stores the flag and
 * hands the result to the view model. A preference listener, registered from onStart to onStop,
 * keeps the fingerprint switch in step with the stored value. When loadingStatus emits false, the
 * user is sent to LoginActivity and the host activity is closed.
 */
package com.beldaren.remonlineowner.ui.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.security.keystore.UserNotAuthenticatedException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.example.biometricloginsample.BiometricPromptUtils
import com.beldaren.remonlineowner.BuildConfig
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.phoneByMask
import com.beldaren.remonlineowner.ui.BaseFragment
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.settings.employees.EmployeesSettingsActivity
import com.beldaren.remonlineowner.ui.settings.language.LanguageActivity

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomStatusCallback
import io.intercom.android.sdk.UserAttributes

import timber.log.Timber

class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

	private lateinit var settingsViewModel: SettingsViewModel

	private lateinit var fingerprintSwitch: SwitchCompat
	private lateinit var frameFingerprint: RelativeLayout
	private lateinit var languagesButton: RelativeLayout
	private lateinit var logoutButton: FrameLayout

	private var aboutButton: RelativeLayout? = null
	private var supportButton: RelativeLayout? = null

	private var prefs: SharedPreferences? = null
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
	 * listener created inline at registration could be garbage-collected and stop firing.
	 */
	private val prefsListener = PrefChangeListener()

	private var biometricPrompt: BiometricPrompt? = null
	private var promptInfo: BiometricPrompt.PromptInfo? = null

	/**
	 * Only processBiometricResult assigns this, and always to true. While it is null or true, the
	 * disable branch may call desecureCreds; false would block it.
	 */
	private var secured: Boolean? = null


	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {

		val onClickListener = SettingListener()
		prefs = context?.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
		// viewModelFactory comes from BaseFragment and must be set before this point, or the !!
		// throws.
		settingsViewModel = ViewModelProvider(this, viewModelFactory!!).get(SettingsViewModel::class.java)
		settingsViewModel.loadingStatus.observe(viewLifecycleOwner, LoadingObserver())
		val root = inflater.inflate(R.layout.fragment_settings, container, false)

		fingerprintSwitch = root.findViewById(R.id.settings_switch_fingerprint)
		// Made non-clickable so a tap cannot flip the switch directly; changes come only from the
		// frame's listener and from the preference listener.
		fingerprintSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_fingerprint), false) ?: false
		fingerprintSwitch.isClickable = false
		// Disabling is enough to make the whole row inert, because SettingListener checks
		// isEnabled before doing anything.
		if (!settingsViewModel.canBiometrics()) {
			fingerprintSwitch.isEnabled = false
		}

		frameFingerprint = root.findViewById(R.id.settings_frame_fingerprint)
		frameFingerprint.setOnClickListener(onClickListener)

		logoutButton = root.findViewById(R.id.settings_button_logout)
		logoutButton.setOnClickListener{ settingsViewModel.logout() }

		languagesButton = root.findViewById(R.id.settings_language_frame)

		languagesButton.setOnClickListener {
			// REORDER_TO_FRONT brings an existing LanguageActivity forward instead of stacking a
			// second copy.
			activity?.startActivity(
				Intent(
					activity,
					LanguageActivity::class.java
				).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			)
		}

		return root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		requireView().findViewById<RelativeLayout>(R.id.settings_employees_frame).setOnClickListener {
			activity?.startActivity(
				Intent(
					activity,
					EmployeesSettingsActivity::class.java
				).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			)
		}

		requireView().findViewById<RelativeLayout>(R.id.settings_base_frame).setOnClickListener {
			// The region flavor picks the help site, and a language subpage is used only for "es"
			// on "world" builds or "uk" on other builds. For example, a non-world build set to
			// "ru" opens the site root.
			if (BuildConfig.FLAVOR_region == "world") {
				if (settingsViewModel.getLang() == "es") {
					startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.brand-a.example/es/")))
				} else {
					startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.brand-a.example/")))
				}
			} else {
				if (settingsViewModel.getLang() == "uk") {
					startActivity(
						Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://help.brand-b.example/uk/")
						)
					)
				} else {
					startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.brand-b.example/")))
				}
			}
		}

		requireView().findViewById<RelativeLayout>(R.id.settings_politic_frame).setOnClickListener {
			// "world" builds ignore the language here. Other builds choose between two policy
			// pages by whether the language is "uk".
			if (BuildConfig.FLAVOR_region == "world") {
				startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://brand-a.example/privacy-policy/")))
			} else {
				if (settingsViewModel.getLang() == "uk") {
					startActivity(
						Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://brand-c.example/privacy-policy/")
						)
					)
				} else {
					startActivity(
						Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://brand-b.example/privacy-policy/")
						)
					)
				}
			}
		}

		requireView().findViewById<RelativeLayout>(R.id.settings_rate_frame).setOnClickListener {
			val uri = Uri
				.parse("https://play.google.com/store/apps/details?id=${requireActivity().packageName}")

			val intent = Intent(Intent.ACTION_VIEW)
			intent.data = uri

			// Limits the intent to the Play Store app. If it is missing, startActivity throws, and
			// this catch turns any exception into a snackbar instead of a crash.
			intent.setPackage("com.android.vending")
			try {
				startActivity(intent)
			} catch (e: java.lang.Exception) {
				showSnackError(getString(R.string.notify_error_common))
			}
		}

		// The Intercom user's language is updated first, and the messenger opens only after that
		// succeeds. A failure is only logged, so the tap shows nothing.
		requireView().findViewById<RelativeLayout>(R.id.settings_button_support).setOnClickListener {
			Intercom.client().updateUser(
				UserAttributes.Builder().withLanguageOverride(settingsViewModel.getLang()).build(),
				object : IntercomStatusCallback {
					override fun onSuccess() {
						Intercom.client().displayMessenger()
					}

					override fun onFailure(intercomError: IntercomError) {
						Timber.e(intercomError.errorMessage)
					}
				})
		}

		requireView().findViewById<RelativeLayout>(R.id.settings_error_frame).setOnClickListener {

			// Same flow as the support row, but success opens the message composer instead of the
			// messenger.
			Intercom.client().updateUser(
				UserAttributes.Builder().withLanguageOverride(settingsViewModel.getLang()).build(),
				object : IntercomStatusCallback {
					override fun onSuccess() {
						Intercom.client().displayMessageComposer()
					}

					override fun onFailure(intercomError: IntercomError) {
						Timber.e(intercomError.errorMessage)
					}
				})

		}

		// Appends the version after the label text from the layout, so a label of "Version" with
		// version name 1.2 becomes "Version 1.2". The safe call skips this if the view is absent.
		requireView().findViewById<TextView>(R.id.about_version)?.let { aboutVersionText ->
			aboutVersionText.text = StringBuilder().append(aboutVersionText.text).append(" ").append(BuildConfig.VERSION_NAME).toString()
		}

		val loc = settingsViewModel.getLang()
		Timber.d("Current loc: $loc")
		// Unknown language codes fall back to the English label, the same as "en".
		requireView().findViewById<TextView>(R.id.settings_value_language).text = when (loc) {
			"en" -> {
				getString(R.string.label_english)
			}

			"uk" -> {
				getString(R.string.label_ukrainian)
			}
			"ru" -> {
				getString(R.string.label_russian)
			}
			"es" -> {
				getString(R.string.label_spanish)
			}
			"tr" -> {
				getString(R.string.label_turkish)
			}
			"pl" -> {
				getString(R.string.label_polish)
			}
			else -> {
				getString(R.string.label_english)
			}
		}

		// When getConfig returns null, the profile views keep whatever the layout defines.
		settingsViewModel.getConfig()?.let { config ->
			Glide.with(this)
				.load(config.user.avatarUrl)
				.circleCrop()
				.into(requireView().findViewById<ImageView>(R.id.profile_user_avatar))

			requireView().findViewById<TextView>(R.id.profile_user_name).text = config.user.name

			// isBlank also hides an email made only of whitespace.
			if (config.user.email.isBlank()) {
				Timber.d("Email gone")
				requireView().findViewById<TextView>(R.id.profile_user_email).visibility = View.GONE
			} else {
				requireView().findViewById<TextView>(R.id.profile_user_email).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.profile_user_email).text = config.user.email
			}

			// A null or empty phone hides the field. Otherwise the number is formatted with the
			// view model's mask before it is shown.
			config.user.phone?.takeIf { it.isNotEmpty() }?.let { telephone->
				requireView().findViewById<TextView>(R.id.profile_user_phone).visibility = View.VISIBLE

				val phone = telephone.phoneByMask(settingsViewModel.getPhoneMask())
				requireView().findViewById<TextView>(R.id.profile_user_phone).text = phone
			} ?: run {
				Timber.d("Phone gone")
				requireView().findViewById<TextView>(R.id.profile_user_phone).visibility = View.GONE
			}
		}

		val switchShowCoins = requireView().findViewById<SwitchCompat>(R.id.appearance_switch_show_coins)
		switchShowCoins.isChecked = prefs?.getBoolean(getString(R.string.prefs_appearance_show_coins), false) ?: false

		val containerShowCoins = requireView().findViewById<RelativeLayout>(R.id.appearance_frame_show_coins)
		// A separate SettingListener instance is fine here because the class keeps no state and
		// dispatches on the clicked view's id.
		containerShowCoins.setOnClickListener( SettingListener() )
	}

	override fun onStart() {
		super.onStart()

		// The switch follows preference changes only while the fragment is started. A change made
		// while it is stopped shows only after the view is rebuilt.
		prefs?.registerOnSharedPreferenceChangeListener(prefsListener)

	}


	override fun onStop() {
		super.onStop()
		prefs?.unregisterOnSharedPreferenceChangeListener(prefsListener)
	}

	private fun showBiometric() {
		// Only strong biometrics qualify. Any other status, such as no enrolled fingerprint, makes
		// the call do nothing.
		val canAuthenticate = BiometricManager.from(requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

		if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
			biometricPrompt =
					BiometricPromptUtils.createBiometricPrompt(activity as AppCompatActivity, ::processBiometricResult)
			promptInfo = BiometricPromptUtils.createPromptInfo(activity as AppCompatActivity)
			Timber.d("Auth Bio Settings")
			try {
				// The first try binds the view model's cipher to the prompt. A
				// UserNotAuthenticatedException falls back to a prompt with no crypto. Any other
				// exception clears the cipher and retries once with a fresh one, and a second
				// failure propagates.
				biometricPrompt?.authenticate(promptInfo!!, BiometricPrompt.CryptoObject(settingsViewModel.getCipher()))
			} catch (e: UserNotAuthenticatedException) {
				biometricPrompt?.authenticate(promptInfo!!)
			} catch (e: Exception) {
				settingsViewModel.clearCipher()
				biometricPrompt?.authenticate(promptInfo!!, BiometricPrompt.CryptoObject(settingsViewModel.getCipher()))
			}
		}

	}

	override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

		when (buttonView?.id) {
			R.id.settings_switch_fingerprint -> {
				if (isChecked) {
					prefs?.getBoolean(getString(R.string.prefs_fingerprint), false)
				}
			}
		}
	}
	/**
	 * Runs as the prompt's success callback, passed as a function reference. Writing the flag also
	 * fires PrefChangeListener while the fragment is started, which sets the switch again to the
	 * same value.
	 */
	fun processBiometricResult(authResult: BiometricPrompt.AuthenticationResult) {
		Timber.d("Finger! Processing biometric result")

		secured = true
		fingerprintSwitch.isChecked = true
		prefs?.edit()?.putBoolean(getString(R.string.prefs_fingerprint), true)?.apply()
		// The authentication result goes to the view model before the prompt reference is dropped.
		settingsViewModel.setCipher(authResult)
		settingsViewModel.offerFingerPrint(false)
		secured = true

		biometricPrompt = null

	}

	inner class SettingListener : View.OnClickListener {
		override fun onClick(v: View?) {
			when(v?.id) {
				R.id.settings_frame_fingerprint -> {
					// Unchecked means enrol through the prompt. Checked means call desecureCreds,
					// unless secured is false. This branch leaves the switch and the preference
					// unchanged.
					if (fingerprintSwitch.isEnabled) {
						if (!fingerprintSwitch.isChecked) {

							showBiometric()
						} else {
							if (secured != null) {
								if (!secured!!) return
							}

							settingsViewModel.desecureCreds()
						}
					}
				}
				com.beldaren.orderryboss.R.id.appearance_frame_show_coins -> {
					val switchShowCoins = requireView().findViewById<SwitchCompat>(R.id.appearance_switch_show_coins)
					// The stored flag and the switch are flipped together: off writes true and
					// checks the switch, and on writes false and unchecks it.
					if( !switchShowCoins.isChecked) {
						prefs?.edit()?.putBoolean(getString(R.string.prefs_appearance_show_coins), true)?.apply()
						switchShowCoins.isChecked = true
					} else {
						prefs?.edit()?.putBoolean(getString(R.string.prefs_appearance_show_coins), false)?.apply()
						switchShowCoins.isChecked = false
					}
				}
			}
		}
	}

	private inner class PrefChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
		override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
			// Only the fingerprint key is handled, so coin-display changes made elsewhere do not
			// update that switch.
			if ( key == getString(R.string.prefs_fingerprint) ) {
				Timber.d("Pref changed $key ${sharedPreferences?.getBoolean(key, false)}")
				fingerprintSwitch.isChecked = sharedPreferences?.getBoolean(getString(R.string.prefs_fingerprint), false) ?: false
			}

		}
	}

	inner class LoadingObserver : Observer<Boolean> {
		/**
		 * A null value is ignored. False opens LoginActivity with CLEAR_TOP and finishes the host
		 * activity, and true only logs.
		 */
		override fun onChanged(result: Boolean?) {
			result?.let {
				if (!it) {
					startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					activity?.finish()
				} else {
					Timber.d("Loading ... ")
				}
			}
		}

	}

}
