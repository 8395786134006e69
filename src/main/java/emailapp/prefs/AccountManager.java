/*
 * Holds the provider catalogue, account records and global settings as shared static state,
 * persisted through one PersistentStore under "GLOBALCONF", "RMSVersion", "QUICKTEXT" and "ACCT-"
 * keys. initialize must run first: it picks the environment URL column, cleans or resets record
 * stores, splits the embedded provider definitions into tables, then loads the stored config and
 * accounts or writes defaults. Providers are found by their id column; accounts and settings are
 * addressed by slot number. setGlobalInt, setGlobalString and setGlobalFlag only mark the config
 * dirty until saveIfDirty writes it, while account setters save when flush is set. Skin selection
 * drives ResourceManager and ItemScreen, alongside date formatting, quick texts and an MD5 digest.
 */
package emailapp.prefs;

import emailapp.cache.BrandingCache;
import emailapp.cache.CdsRecord;
import emailapp.cache.ResourceCache;
import emailapp.cache.ResourceManager;
import emailapp.listener.TextListener;
import emailapp.media.CameraController;
import emailapp.storage.PersistentStore;
import emailapp.ui.ItemScreen;
import emailapp.util.EmailUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method is static, so all callers share one provider table, one account list and
 * one settings array.
 */
public final class AccountManager {

	// Skin variant key for each selectable provider index
	public static final String[] providerNameKeys = {
		"AOL", "windows_live", "YMail", "generic", "SBCYahoo", "AIM",
		"bellsouth", "rogers", "gmail", "ovi", "googlemail"
	};

	/**
	 * buildProviderTables turns each key, in this order, into the provider row keyed "email" plus
	 * the key, then appends the "emailcds" row. Reordering these keys reorders providers and
	 * changes firstProviderId, which comes from providers[0]. A key beginning with "CDS-" would be
	 * skipped.
	 */
	private static String[] accountTypeKeys = {
		"ovi", "AIM", "AOL", "YMail", "windows_live",
		"Gmail", "Googlemail", "whitelabel"
	};

	/**
	 * Set by buildProviderTables from the id column of providers[0]. With the shown key order,
	 * that is the row for the first key in accountTypeKeys, whose id column holds 30.
	 */
	private static short firstProviderId = 0;
	/**
	 * Returned by getSavedProviderIndexOrDefault when there is no current account. It stays -1
	 * until setSavedProviderIndex stores a value.
	 */
	private static int savedProviderIndex = -1;
	/**
	 * Holds 32 entries, one per provider id 0 to 31, and is read through getDomainSuffix, which
	 * returns an empty string outside that range. An empty entry gives no suffix for that id.
	 */
	private static String[] domainSuffixes = {
		"", "", "", "", "",
		"", "@bellsouth.net", "", "",
		"@earthlink.net", "@comcast.net", "@netzero.com",
		"@mindspring.com", "@juno.com", "@adelphia.net",
		"@att.net", "@charter.net", "@cox.net",
		"@cs.com", "@mac.com", "@optonline.net",
		"@rr.com", "@sbcglobal.net", "@verizon.net",
		"@hotpop.com", "@telus.net", "@sympatico.ca",
		"", "@videotron.ca", "", "@ovi.com", ""
	};

	public static final String[] hotmailDomains = { "@hotmail.com", "@msn.com", "@live.com" };
	public static final String[] gmailDomains   = { "@gmail.com" };
	public static final String[] googlemailDomains = { "@googlemail.com" };
	public static final String[] sbcglobalDomains  = { "@sbcglobal.net" };
	public static final String[] rogersDomains     = { "@rogers.com", "@nl.rogers.com" };

	public static String lastDomain = "";

	/**
	 * Split once during class initialisation into four URL strings by EmailUtils.splitSemicolons.
	 */
	public static final String[] cdsUrls = EmailUtils.splitSemicolons(
		"https://mail-prod.example/cds;" +
		"https://mail-prod.example/cds;" +
		"http://mail-int.example/cds;" +
		"http://mail-qa2.example:80/");

	// Provider definitions, semicolon separated; the third field is replaced by the URL of the current environment
	private static final String[] providerConfigs = {
		"emailYMail;PROVIDER_NAME_YAHOO;@NET_URL_0@;2;1;1;3;0;0;0;http://m.yahoo.com/search;128;64;300;0;0;0;1;0;0;0;Yahoo;0;0;1;yahoo;",
		"emailwindows_live;PROVIDER_NAME_HOTMAIL;@NET_URL_1@;1;2;1;2;0;1;1;0;128;64;300;0;0;0;1;0;0;0;Hotmail;0;1;0;msn;",
		"emailAOL;PROVIDER_NAME_AOL;@NET_URL_2@;0;3;1;0;0;1;2;0;128;64;300;0;0;0;1;0;0;0;Aol;0;2;1;aim;",
		"emailAIM;PROVIDER_NAME_AIM;@NET_URL_3@;5;4;1;1;0;1;3;0;128;64;300;0;0;0;1;0;0;0;Aim;0;0;1;aim;",
		"email${net.4.set.name};${net.4.name};@NET_URL_4@;${net.4.brand};${net.4.prepopulate};${net.4.default.enable.notifications};${net.4.SelIconIndex};${net.4.isGeneric};${net.4.can.save.pwd};${net.4.providerID};${net.4.providerPortalUrl};${net.4.length.username};${net.4.length.password};${net.4.length.subject};${net.4.disable_enhanced_password};${net.4.default_signature_on_off};${net.4.display_unseen_messages};${net.4.display_sender_email_address};${net.4.copy_email_to_trash_before_delete};${net.4.uses_virtual_trash_mailbox};${net.4.uses_local_sent_mailbox};${net.4.external_service_name};0;${net.4.support.other.domains};${net.4.softkey_gradient_vertical};${net.4.interapp_id};",
		"email${net.6.set.name};${net.6.name};@NET_URL_6@;${net.6.brand};${net.6.prepopulate};${net.6.default.enable.notifications};${net.6.SelIconIndex};${net.6.isGeneric};${net.6.can.save.pwd};${net.6.providerID};${net.6.providerPortalUrl};${net.6.length.username};${net.6.length.password};${net.6.length.subject};${net.6.disable_enhanced_password};${net.6.default_signature_on_off};${net.6.display_unseen_messages};${net.6.display_sender_email_address};${net.6.copy_email_to_trash_before_delete};${net.6.uses_virtual_trash_mailbox};${net.6.uses_local_sent_mailbox};${net.6.external_service_name};0;${net.6.support.other.domains};${net.6.softkey_gradient_vertical};${net.6.interapp_id};",
		"emailwhitelabel;PROVIDER_NAME_WHITELABEL;@NET_URL_7@;3;7;1;0;1;1;27;0;128;64;300;0;0;0;1;0;0;0;POP3;0;2;1;;",
		"emailGmail;PROVIDER_NAME_GMAIL;@NET_URL_8@;8;8;1;0;0;1;8;0;300;300;300;0;0;0;1;0;0;0;gmail;0;1;1;;",
		"emailcds;PROVIDER_NAME_CDS;@NET_URL_9@;3;9;1;0;1;1;29;0;128;64;300;0;0;0;1;0;0;0;***CDSUNDEFINED***;0;3;1;;",
		"email${net.10.set.name};${net.10.name};@NET_URL_10@;${net.10.brand};${net.10.prepopulate};${net.10.default.enable.notifications};${net.10.SelIconIndex};${net.10.isGeneric};${net.10.can.save.pwd};${net.10.providerID};${net.10.providerPortalUrl};${net.10.length.username};${net.10.length.password};${net.10.length.subject};${net.10.disable_enhanced_password};${net.10.default_signature_on_off};${net.10.display_unseen_messages};${net.10.display_sender_email_address};${net.10.copy_email_to_trash_before_delete};${net.10.uses_virtual_trash_mailbox};${net.10.uses_local_sent_mailbox};${net.10.external_service_name};1;${net.10.support.other.domains};${net.10.softkey_gradient_vertical};${net.10.interapp_id};",
		"email${net.11.set.name};${net.11.name};@NET_URL_11@;${net.11.brand};${net.11.prepopulate};${net.11.default.enable.notifications};${net.11.SelIconIndex};${net.11.isGeneric};${net.11.can.save.pwd};${net.11.providerID};${net.11.providerPortalUrl};${net.11.length.username};${net.11.length.password};${net.11.length.subject};${net.11.disable_enhanced_password};${net.11.default_signature_on_off};${net.11.display_unseen_messages};${net.11.display_sender_email_address};${net.11.copy_email_to_trash_before_delete};${net.11.uses_virtual_trash_mailbox};${net.11.uses_local_sent_mailbox};${net.11.external_service_name};1;${net.11.support.other.domains};${net.11.softkey_gradient_vertical};${net.11.interapp_id};",
		"email${net.12.set.name};${net.12.name};@NET_URL_12@;${net.12.brand};${net.12.prepopulate};${net.12.default.enable.notifications};${net.12.SelIconIndex};${net.12.isGeneric};${net.12.can.save.pwd};${net.12.providerID};${net.12.providerPortalUrl};${net.12.length.username};${net.12.length.password};${net.12.length.subject};${net.12.disable_enhanced_password};${net.12.default_signature_on_off};${net.12.display_unseen_messages};${net.12.display_sender_email_address};${net.12.copy_email_to_trash_before_delete};${net.12.uses_virtual_trash_mailbox};${net.12.uses_local_sent_mailbox};${net.12.external_service_name};${net.12.isUnbranded};${net.12.support.other.domains};${net.12.softkey_gradient_vertical};${net.12.interapp_id};",
		"email${net.13.set.name};${net.13.name};@NET_URL_13@;${net.13.brand};${net.13.prepopulate};${net.13.default.enable.notifications};${net.13.SelIconIndex};${net.13.isGeneric};${net.13.can.save.pwd};${net.13.providerID};${net.13.providerPortalUrl};${net.13.length.username};${net.13.length.password};${net.13.length.subject};${net.13.disable_enhanced_password};${net.13.default_signature_on_off};${net.13.display_unseen_messages};${net.13.display_sender_email_address};${net.13.copy_email_to_trash_before_delete};${net.13.uses_virtual_trash_mailbox};${net.13.uses_local_sent_mailbox};${net.13.external_service_name};${net.13.isUnbranded};${net.13.support.other.domains};${net.13.softkey_gradient_vertical};${net.13.interapp_id};",
		"email${net.14.set.name};${net.14.name};@NET_URL_14@;${net.14.brand};${net.14.prepopulate};${net.14.default.enable.notifications};${net.14.SelIconIndex};${net.14.isGeneric};${net.14.can.save.pwd};${net.14.providerID};${net.14.providerPortalUrl};${net.14.length.username};${net.14.length.password};${net.14.length.subject};${net.14.disable_enhanced_password};${net.14.default_signature_on_off};${net.14.display_unseen_messages};${net.14.display_sender_email_address};${net.14.copy_email_to_trash_before_delete};${net.14.uses_virtual_trash_mailbox};${net.14.uses_local_sent_mailbox};${net.14.external_service_name};${net.14.isUnbranded};${net.14.support.other.domains};${net.14.softkey_gradient_vertical};${net.14.interapp_id};",
		"email${net.15.set.name};${net.15.name};@NET_URL_15@;${net.15.brand};${net.15.prepopulate};${net.15.default.enable.notifications};${net.15.SelIconIndex};${net.15.isGeneric};${net.15.can.save.pwd};${net.15.providerID};${net.15.providerPortalUrl};${net.15.length.username};${net.15.length.password};${net.15.length.subject};${net.15.disable_enhanced_password};${net.15.default_signature_on_off};${net.15.display_unseen_messages};${net.15.display_sender_email_address};${net.15.copy_email_to_trash_before_delete};${net.15.uses_virtual_trash_mailbox};${net.15.uses_local_sent_mailbox};${net.15.external_service_name};${net.15.isUnbranded};${net.15.support.other.domains};${net.15.softkey_gradient_vertical};${net.15.interapp_id};",
		"email${net.16.set.name};${net.16.name};@NET_URL_16@;${net.16.brand};${net.16.prepopulate};${net.16.default.enable.notifications};${net.16.SelIconIndex};${net.16.isGeneric};${net.16.can.save.pwd};${net.16.providerID};${net.16.providerPortalUrl};${net.16.length.username};${net.16.length.password};${net.16.length.subject};${net.16.disable_enhanced_password};${net.16.default_signature_on_off};${net.16.display_unseen_messages};${net.16.display_sender_email_address};${net.16.copy_email_to_trash_before_delete};${net.16.uses_virtual_trash_mailbox};${net.16.uses_local_sent_mailbox};${net.16.external_service_name};${net.16.isUnbranded};${net.16.support.other.domains};${net.16.softkey_gradient_vertical};${net.16.interapp_id};",
		"email${net.17.set.name};${net.17.name};@NET_URL_17@;${net.17.brand};${net.17.prepopulate};${net.17.default.enable.notifications};${net.17.SelIconIndex};${net.17.isGeneric};${net.17.can.save.pwd};${net.17.providerID};${net.17.providerPortalUrl};${net.17.length.username};${net.17.length.password};${net.17.length.subject};${net.17.disable_enhanced_password};${net.17.default_signature_on_off};${net.17.display_unseen_messages};${net.17.display_sender_email_address};${net.17.copy_email_to_trash_before_delete};${net.17.uses_virtual_trash_mailbox};${net.17.uses_local_sent_mailbox};${net.17.external_service_name};${net.17.isUnbranded};${net.17.support.other.domains};${net.17.softkey_gradient_vertical};${net.17.interapp_id};",
		"email${net.18.set.name};${net.18.name};@NET_URL_18@;${net.18.brand};${net.18.prepopulate};${net.18.default.enable.notifications};${net.18.SelIconIndex};${net.18.isGeneric};${net.18.can.save.pwd};${net.18.providerID};${net.18.providerPortalUrl};${net.18.length.username};${net.18.length.password};${net.18.length.subject};${net.18.disable_enhanced_password};${net.18.default_signature_on_off};${net.18.display_unseen_messages};${net.18.display_sender_email_address};${net.18.copy_email_to_trash_before_delete};${net.18.uses_virtual_trash_mailbox};${net.18.uses_local_sent_mailbox};${net.18.external_service_name};${net.18.isUnbranded};${net.18.support.other.domains};${net.18.softkey_gradient_vertical};${net.18.interapp_id};",
		"email${net.19.set.name};${net.19.name};@NET_URL_19@;${net.19.brand};${net.19.prepopulate};${net.19.default.enable.notifications};${net.19.SelIconIndex};${net.19.isGeneric};${net.19.can.save.pwd};${net.19.providerID};${net.19.providerPortalUrl};${net.19.length.username};${net.19.length.password};${net.19.length.subject};${net.19.disable_enhanced_password};${net.19.default_signature_on_off};${net.19.display_unseen_messages};${net.19.display_sender_email_address};${net.19.copy_email_to_trash_before_delete};${net.19.uses_virtual_trash_mailbox};${net.19.uses_local_sent_mailbox};${net.19.external_service_name};${net.19.isUnbranded};${net.19.support.other.domains};${net.19.softkey_gradient_vertical};${net.19.interapp_id};",
		"email${net.20.set.name};${net.20.name};@NET_URL_20@;${net.20.brand};${net.20.prepopulate};${net.20.default.enable.notifications};${net.20.SelIconIndex};${net.20.isGeneric};${net.20.can.save.pwd};${net.20.providerID};${net.20.providerPortalUrl};${net.20.length.username};${net.20.length.password};${net.20.length.subject};${net.20.disable_enhanced_password};${net.20.default_signature_on_off};${net.20.display_unseen_messages};${net.20.display_sender_email_address};${net.20.copy_email_to_trash_before_delete};${net.20.uses_virtual_trash_mailbox};${net.20.uses_local_sent_mailbox};${net.20.external_service_name};${net.20.isUnbranded};${net.20.support.other.domains};${net.20.softkey_gradient_vertical};${net.20.interapp_id};",
		"email${net.21.set.name};${net.21.name};@NET_URL_21@;${net.21.brand};${net.21.prepopulate};${net.21.default.enable.notifications};${net.21.SelIconIndex};${net.21.isGeneric};${net.21.can.save.pwd};${net.21.providerID};${net.21.providerPortalUrl};${net.21.length.username};${net.21.length.password};${net.21.length.subject};${net.21.disable_enhanced_password};${net.21.default_signature_on_off};${net.21.display_unseen_messages};${net.21.display_sender_email_address};${net.21.copy_email_to_trash_before_delete};${net.21.uses_virtual_trash_mailbox};${net.21.uses_local_sent_mailbox};${net.21.external_service_name};${net.21.isUnbranded};${net.21.support.other.domains};${net.21.softkey_gradient_vertical};${net.21.interapp_id};",
		"email${net.22.set.name};${net.22.name};@NET_URL_22@;${net.22.brand};${net.22.prepopulate};${net.22.default.enable.notifications};${net.22.SelIconIndex};${net.22.isGeneric};${net.22.can.save.pwd};${net.22.providerID};${net.22.providerPortalUrl};${net.22.length.username};${net.22.length.password};${net.22.length.subject};${net.22.disable_enhanced_password};${net.22.default_signature_on_off};${net.22.display_unseen_messages};${net.22.display_sender_email_address};${net.22.copy_email_to_trash_before_delete};${net.22.uses_virtual_trash_mailbox};${net.22.uses_local_sent_mailbox};${net.22.external_service_name};${net.22.isUnbranded};${net.22.support.other.domains};${net.22.softkey_gradient_vertical};${net.22.interapp_id};",
		"email${net.23.set.name};${net.23.name};@NET_URL_23@;${net.23.brand};${net.23.prepopulate};${net.23.default.enable.notifications};${net.23.SelIconIndex};${net.23.isGeneric};${net.23.can.save.pwd};${net.23.providerID};${net.23.providerPortalUrl};${net.23.length.username};${net.23.length.password};${net.23.length.subject};${net.23.disable_enhanced_password};${net.23.default_signature_on_off};${net.23.display_unseen_messages};${net.23.display_sender_email_address};${net.23.copy_email_to_trash_before_delete};${net.23.uses_virtual_trash_mailbox};${net.23.uses_local_sent_mailbox};${net.23.external_service_name};${net.23.isUnbranded};${net.23.support.other.domains};${net.23.softkey_gradient_vertical};${net.23.interapp_id};",
		"email${net.24.set.name};${net.24.name};@NET_URL_24@;${net.24.brand};${net.24.prepopulate};${net.24.default.enable.notifications};${net.24.SelIconIndex};${net.24.isGeneric};${net.24.can.save.pwd};${net.24.providerID};${net.24.providerPortalUrl};${net.24.length.username};${net.24.length.password};${net.24.length.subject};${net.24.disable_enhanced_password};${net.24.default_signature_on_off};${net.24.display_unseen_messages};${net.24.display_sender_email_address};${net.24.copy_email_to_trash_before_delete};${net.24.uses_virtual_trash_mailbox};${net.24.uses_local_sent_mailbox};${net.24.external_service_name};${net.24.isUnbranded};${net.24.support.other.domains};${net.24.softkey_gradient_vertical};${net.24.interapp_id};",
		"email${net.25.set.name};${net.25.name};@NET_URL_25@;${net.25.brand};${net.25.prepopulate};${net.25.default.enable.notifications};${net.25.SelIconIndex};${net.25.isGeneric};${net.25.can.save.pwd};${net.25.providerID};${net.25.providerPortalUrl};${net.25.length.username};${net.25.length.password};${net.25.length.subject};${net.25.disable_enhanced_password};${net.25.default_signature_on_off};${net.25.display_unseen_messages};${net.25.display_sender_email_address};${net.25.copy_email_to_trash_before_delete};${net.25.uses_virtual_trash_mailbox};${net.25.uses_local_sent_mailbox};${net.25.external_service_name};${net.25.isUnbranded};${net.25.support.other.domains};${net.25.softkey_gradient_vertical};${net.25.interapp_id};",
		"email${net.26.set.name};${net.26.name};@NET_URL_26@;${net.26.brand};${net.26.prepopulate};${net.26.default.enable.notifications};${net.26.SelIconIndex};${net.26.isGeneric};${net.26.can.save.pwd};${net.26.providerID};${net.26.providerPortalUrl};${net.26.length.username};${net.26.length.password};${net.26.length.subject};${net.26.disable_enhanced_password};${net.26.default_signature_on_off};${net.26.display_unseen_messages};${net.26.display_sender_email_address};${net.26.copy_email_to_trash_before_delete};${net.26.uses_virtual_trash_mailbox};${net.26.uses_local_sent_mailbox};${net.26.external_service_name};${net.26.isUnbranded};${net.26.support.other.domains};${net.26.softkey_gradient_vertical};${net.26.interapp_id};",
		"email${net.27.set.name};${net.27.name};@NET_URL_27@;${net.27.brand};${net.27.prepopulate};${net.27.default.enable.notifications};${net.27.SelIconIndex};${net.27.isGeneric};${net.27.can.save.pwd};${net.27.providerID};${net.27.providerPortalUrl};${net.27.length.username};${net.27.length.password};${net.27.length.subject};${net.27.disable_enhanced_password};${net.27.default_signature_on_off};${net.27.display_unseen_messages};${net.27.display_sender_email_address};${net.27.copy_email_to_trash_before_delete};${net.27.uses_virtual_trash_mailbox};${net.27.uses_local_sent_mailbox};${net.27.external_service_name};${net.27.isUnbranded};${net.27.support.other.domains};${net.27.softkey_gradient_vertical};${net.27.interapp_id};",
		"email${net.28.set.name};${net.28.name};@NET_URL_28@;${net.28.brand};${net.28.prepopulate};${net.28.default.enable.notifications};${net.28.SelIconIndex};${net.28.isGeneric};${net.28.can.save.pwd};${net.28.providerID};${net.28.providerPortalUrl};${net.28.length.username};${net.28.length.password};${net.28.length.subject};${net.28.disable_enhanced_password};${net.28.default_signature_on_off};${net.28.display_unseen_messages};${net.28.display_sender_email_address};${net.28.copy_email_to_trash_before_delete};${net.28.uses_virtual_trash_mailbox};${net.28.uses_local_sent_mailbox};${net.28.external_service_name};${net.28.isUnbranded};${net.28.support.other.domains};${net.28.softkey_gradient_vertical};${net.28.interapp_id};",
		"email${net.29.set.name};${net.29.name};@NET_URL_29@;${net.29.brand};${net.29.prepopulate};${net.29.default.enable.notifications};${net.29.SelIconIndex};${net.29.isGeneric};${net.29.can.save.pwd};${net.29.providerID};${net.29.providerPortalUrl};${net.29.length.username};${net.29.length.password};${net.29.length.subject};${net.29.disable_enhanced_password};${net.29.default_signature_on_off};${net.29.display_unseen_messages};${net.29.display_sender_email_address};${net.29.copy_email_to_trash_before_delete};${net.29.uses_virtual_trash_mailbox};${net.29.uses_local_sent_mailbox};${net.29.external_service_name};${net.29.isUnbranded};${net.29.support.other.domains};${net.29.softkey_gradient_vertical};${net.29.interapp_id};",
		"emailovi;PROVIDER_NAME_OVI;@NET_URL_30@;9;8;1;0;0;1;30;0;300;300;300;0;0;0;1;0;0;0;nokiaovi;0;0;1;;",
		"emailGooglemail;PROVIDER_NAME_GOOGLEMAIL;@NET_URL_31@;10;8;1;0;0;1;31;0;300;300;300;0;0;0;1;0;0;0;gmail;0;1;1;;"
	};

	// Provider URLs per environment: PROD;PPE;INT;QA
	private static final String[] providerUrls = {
		"https://mail-prod.example/yahoo;https://mail-ppe.example/yahoo;http://mail-int.example/yahoo;https://mail-qa.example/yahoo",
		"https://mail-prod.example/hotmail;https://mail-ppe.example/hotmail;http://mail-int.example/hotmail;https://mail-qa.example/hotmail",
		"https://mail-prod.example/aol;https://mail-ppe.example/aol;http://mail-int.example/aol;https://mail-qa.example/aol",
		"https://mail-prod.example/aim;https://mail-ppe.example/aim;http://mail-int.example/aim;https://mail-qa.example/aim",
		"${net.4.url.env.prod};${net.4.url.env.ppe};${net.4.url.env.int};${net.4.url.env.qa}",
		"${net.6.url.env.prod};${net.6.url.env.ppe};${net.6.url.env.int};${net.6.url.env.qa}",
		"https://mail-prod.example/generic;https://mail-ppe.example/generic;http://mail-int.example/generic;https://mail-qa.example/generic",
		"https://mail-prod.example/gmail;https://mail-ppe.example/gmail;http://mail-int.example/gmail;https://mail-qa.example/gmail",
		"https://mail-prod.example/cds;https://mail-prod.example/cds;http://mail-int.example/cds;https://mail-qa.example/cds",
		"${net.10.url.env.prod};${net.10.url.env.ppe};${net.10.url.env.int};${net.10.url.env.qa}",
		"${net.11.url.env.prod};${net.11.url.env.ppe};${net.11.url.env.int};${net.11.url.env.qa}",
		"${net.12.url.env.prod};${net.12.url.env.ppe};${net.12.url.env.int};${net.12.url.env.qa}",
		"${net.13.url.env.prod};${net.13.url.env.ppe};${net.13.url.env.int};${net.13.url.env.qa}",
		"${net.14.url.env.prod};${net.14.url.env.ppe};${net.14.url.env.int};${net.14.url.env.qa}",
		"${net.15.url.env.prod};${net.15.url.env.ppe};${net.15.url.env.int};${net.15.url.env.qa}",
		"${net.16.url.env.prod};${net.16.url.env.ppe};${net.16.url.env.int};${net.16.url.env.qa}",
		"${net.17.url.env.prod};${net.17.url.env.ppe};${net.17.url.env.int};${net.17.url.env.qa}",
		"${net.18.url.env.prod};${net.18.url.env.ppe};${net.18.url.env.int};${net.18.url.env.qa}",
		"${net.19.url.env.prod};${net.19.url.env.ppe};${net.19.url.env.int};${net.19.url.env.qa}",
		"${net.20.url.env.prod};${net.20.url.env.ppe};${net.20.url.env.int};${net.20.url.env.qa}",
		"${net.21.url.env.prod};${net.21.url.env.ppe};${net.21.url.env.int};${net.21.url.env.qa}",
		"${net.22.url.env.prod};${net.22.url.env.ppe};${net.22.url.env.int};${net.22.url.env.qa}",
		"${net.23.url.env.prod};${net.23.url.env.ppe};${net.23.url.env.int};${net.23.url.env.qa}",
		"${net.24.url.env.prod};${net.24.url.env.ppe};${net.24.url.env.int};${net.24.url.env.qa}",
		"${net.25.url.env.prod};${net.25.url.env.ppe};${net.25.url.env.int};${net.25.url.env.qa}",
		"${net.26.url.env.prod};${net.26.url.env.ppe};${net.26.url.env.int};${net.26.url.env.qa}",
		"${net.27.url.env.prod};${net.27.url.env.ppe};${net.27.url.env.int};${net.27.url.env.qa}",
		"${net.28.url.env.prod};${net.28.url.env.ppe};${net.28.url.env.int};${net.28.url.env.qa}",
		"${net.29.url.env.prod};${net.29.url.env.ppe};${net.29.url.env.int};${net.29.url.env.qa}",
		"https://mail-prod.example/portal;https://mail-ppe.example/portal;https://mail-ppe.example/portal;https://mail-qa.example/portal",
		"https://mail-prod.example/gmail;https://mail-ppe.example/gmail;http://mail-int.example/gmail;https://mail-qa.example/gmail"
	};

	// Split config and URL into parsed tables
	private static String[][] providerTable; // column 2 is replaced by the environment URL
	/**
	 * Parallel to providerTable by row index. buildProviderTables writes
	 * valueForEnvironment(urlTable[i]) into column 2 of providerTable[i], so providerConfigs and
	 * providerUrls must keep the same length and order. The shown arrays both hold 31 rows.
	 */
	private static String[][] urlTable;
	// URL column: 0=PROD, 1=PPE, 2=INT, 3=QA
	private static int envSetting;
	/**
	 * Index into each semicolon URL list, chosen by initialize. It is 0 on the standard platform
	 * and 1 when no ProjectEnv property exists; otherwise one of four recognised ProjectEnv codes
	 * sets it to 0 to 3. valueForEnvironment and mapProviderRows read it, and it is 0 before
	 * initialize runs.
	 */
	private static int envColumn;
	// column of the provider id in a provider row
	private static final int providerIdColumn = 8;

	/**
	 * Prefix for storeKey. On the standard platform, initialize replaces storeKey with this prefix
	 * followed by the device model reported by the shared session.
	 */
	public static String keyPrefix = "ozmail:OZ3.1.33$NOK@NOK.";
	public static String keySuffix = ".Embd";
	/**
	 * Kept as the store key unless initialize runs on the standard platform.
	 */
	public static String storeKey  = "ozmail:OZ3.1.33$NOK@NOK.2220.Embd";

	// Versions
	public static String midletVersion;

	// Global config
	private static final short MAX_GLOBAL_FIELDS = 42;
	/**
	 * The 42 settings slots, stored as strings. Slot 0 is the current account index, slot 5 an
	 * inverted feature mask, slot 11 a feature bitset, and slot 15 the random seed mixed into
	 * password encryption. The array is loaded from "GLOBALCONF" or rebuilt by resetStore.
	 */
	private static String[] globalConfig;
	/**
	 * Created in initialize. Methods open it with setOpen(true) and close it with setOpen(false)
	 * around their reads and writes, so any call before initialize fails on a null store.
	 */
	private static PersistentStore settingsStore;
	/**
	 * Set by any global setter that changes a slot, and cleared only when the write in
	 * flushGlobalConfig succeeds.
	 */
	private static boolean globalDirty = false;

	// Provider rows offered for account setup
	private static String[][] providers;
	/**
	 * In-memory account records. The position of each record matches the "ACCT-" index of its
	 * stored record, and addAccount and removeAccount keep the two in step. The list is null until
	 * initialize.
	 */
	private static Vector accounts = null;

	// Registered text listeners
	private static Vector listeners = null;

	// Special record names list
	private static String[] recordNames = {
		"OZEMAIL-SPECIAL-FILE-USER-DATA",
		"LD@((%##!#!#_Sent",
		"ACCT-",
		"HTTPCOOKIES"
	};
	/**
	 * Parallel to recordNames and specialRecordKeep by index. cleanupStores looks up an existing
	 * record-store name here and uses the same index to pick the record name and to decide whether
	 * finding that store forces a full reset.
	 */
	private static String[] specialRecordKeys = {
		"!@$234*@_DRAFTS_FOLDER",
		"!@$234*@_GLOBAL_SENT_LIST",
		"!@$234*@_GLOBAL_CONF",
		"!@$234*@_MISC_TRANSPORT"
	};
	/**
	 * Only the third entry is true. In cleanupStores, finding the store named by
	 * specialRecordKeys[2] calls resetStore instead of deleting that store alone.
	 */
	private static boolean[] specialRecordKeep = {
		false, false, true, false
	};

	// Provider name key -> message id
	private static Hashtable providerIdMap = new Hashtable();
	/**
	 * Static fields initialise in textual order, so this must stay above nameColumn through
	 * rowLength, which take 1, 2, 3, 4 and then 5 from it.
	 */
	private static int columnCounter = 1; // column 0 holds the entry type

	// ---- Shared CameraController singleton ----
	private static CameraController sharedSession;

	/**
	 * Lazily creates one CameraController and returns that same instance on later calls. It is
	 * synchronized so that two first callers cannot create two sessions. initialize queries it for
	 * the platform type and device model.
	 */
	public static final synchronized CameraController getSession() {
		return (sharedSession != null) ? sharedSession : (sharedSession = new CameraController());
	}

	/**
	 * Registers imageNames, imageKeys and the skin keys with EmailUtils, together with the
	 * "generic" key, which sits at index 3 of providerNameKeys.
	 */
	public static void loadSkins() {
		EmailUtils.setIconSets(imageNames, imageKeys, providerNameKeys, "generic");
	}

	/**
	 * Scans providerTable for the row whose column 0 equals key, for example "emailcds", and
	 * returns a fresh array without column 0. Column k of the result is column k+1 of the table,
	 * which is why provider ids sit at index 8 in returned rows but at 9 in providerTable. Returns
	 * null when no row matches.
	 */
	private static String[] findProviderRow(String key) {
		// The array is sized from row 0, so every row must split into the same number of fields. A
		// longer row would run past the end of this array.
		String[] row = new String[providerTable[0].length - 1];
		for (int i = 0; i < providerTable.length; i++) {
			if (key.equals(providerTable[i][0])) {
				int k = 0;
				for (int j = 1; j < providerTable[i].length; j++) {
					row[k++] = providerTable[i][j];
				}
				return row;
			}
		}
		return null;
	}

	/**
	 * Picks the entry for the current environment column from a split URL list. For example,
	 * "a;b;c;d" split with envColumn 2 gives "c". A null list, or one too short, gives null;
	 * mapProviderRows then keeps the row's existing URL.
	 */
	public static String valueForEnvironment(String[] row) {
		if (row != null && row.length > envColumn) {
			return row[envColumn];
		}
		return null;
	}
	/**
	 * Plain holder for a selection index, -1 until set.
	 */
	private static int selectedIndex = -1;

	public static void setSelectedIndex(int i) { selectedIndex = i; }
	public static int getSelectedIndex() { return selectedIndex; }

	/**
	 * Reloads colour overrides for indices 0 through 11, twelve calls in all, then reloads the
	 * theme once after all of them.
	 */
	public static void resetFolders() {
		for (int i = 0; i <= 11; i++) {
			ResourceManager.loadColorOverrides(i);
		}
		ResourceManager.reloadTheme();
	}

	/**
	 * Copies recognised server keys into their global slots, for example EMAIL_HELP_INFO_URL into
	 * slot 28 and EMAIL_CDS_UPDATE_CHECK_INTERVAL into slot 25. Absent keys leave their slots
	 * untouched. Values are cast to String, so a value of another type throws ClassCastException.
	 * The slots are only marked dirty; call saveIfDirty to persist them.
	 */
	public static void applyServerConfig(Hashtable cfg) {
        if (cfg.containsKey("EMAIL_CDS_UPDATE_CHECK_INTERVAL")) setGlobalString((short) 25, (String) cfg.get("EMAIL_CDS_UPDATE_CHECK_INTERVAL"));
        if (cfg.containsKey("EMAIL_HELP_INFO_GROUP_NAME")) setGlobalString((short) 27, (String) cfg.get("EMAIL_HELP_INFO_GROUP_NAME"));
        if (cfg.containsKey("EMAIL_HELP_INFO_URL")) setGlobalString((short) 28, (String) cfg.get("EMAIL_HELP_INFO_URL"));
        if (cfg.containsKey("EMAIL_HELP_INFO_URL_CAPTION")) setGlobalString((short) 29, (String) cfg.get("EMAIL_HELP_INFO_URL_CAPTION"));
        if (cfg.containsKey("EMAIL_HELP_INFO_PHONE")) setGlobalString((short) 30, (String) cfg.get("EMAIL_HELP_INFO_PHONE"));
        if (cfg.containsKey("EMAIL_OVI_SETUP_EMAIL_SERVICE")) setGlobalString((short) 24, (String) cfg.get("EMAIL_OVI_SETUP_EMAIL_SERVICE"));
        if (cfg.containsKey("EMAIL_MSISDN_BOUNCER_URL")) setGlobalString((short) 36, (String) cfg.get("EMAIL_MSISDN_BOUNCER_URL"));
        if (cfg.containsKey("EMAIL_OVI_ACCOUNT_CREATION_URL")) setGlobalString((short) 37, (String) cfg.get("EMAIL_OVI_ACCOUNT_CREATION_URL"));
        if (cfg.containsKey("EMAIL_SERVICE_TERMS_URL")) setGlobalString((short) 38, (String) cfg.get("EMAIL_SERVICE_TERMS_URL"));
        if (cfg.containsKey("EMAIL_PRIVACY_POLICY_URL")) setGlobalString((short) 39, (String) cfg.get("EMAIL_PRIVACY_POLICY_URL"));
        if (cfg.containsKey("EMAIL_SERVICE_LEVEL_UPGRADE_ALLOWED")) setGlobalString((short) 40, (String) cfg.get("EMAIL_SERVICE_LEVEL_UPGRADE_ALLOWED"));
	}

	// ===== Provider list =====
	public static String[][] providerList = null;

	/**
	 * Layout of the rows built by setProviderList: column 0 is the type, followed by the name, two
	 * extras and the value, for rowLength 5.
	 */
	private static int typeColumn = 0;
	public static final int nameColumn   = columnCounter++;
	public static final int extraColumn1 = columnCounter++;
	public static final int extraColumn2 = columnCounter++;
	public static final int valueColumn  = columnCounter++;
	private static int rowLength = columnCounter;

	/**
	 * Reshapes raw server rows into rowLength-column rows. raw[0] becomes the name and raw[1] the
	 * type, and a type "C" row with at least five entries takes its name and extras from raw[2] to
	 * raw[4] instead. Null rows and one-entry rows are dropped, and a null input clears
	 * providerList. Every kept row needs at least six entries, because raw[5] is read
	 * unconditionally.
	 */
	public static void setProviderList(String[][] raw) {
		if (raw == null) { providerList = null; return; }
		Vector v = new Vector();
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] == null || raw[i].length <= 1) continue;
			String[] row = new String[rowLength];
			row[typeColumn] = raw[i][1];
			row[nameColumn] = raw[i][0];
			if (row[typeColumn].equals("C") && raw[i].length >= 5) {
				row[nameColumn]   = raw[i][2];
				row[extraColumn1] = raw[i][3];
				row[extraColumn2] = raw[i][4];
			}
			row[valueColumn] = raw[i][5];
			v.addElement(row);
		}
		providerList = new String[v.size()][];
		for (int i = 0; i < v.size(); i++) {
			providerList[i] = (String[]) v.elementAt(i);
		}
		// The URL rewrite done by mapProviderRows lands in the shared provider rows, because
		// copyProviders copies only the outer array.
		mapProviderRows(providerList);
	}

	/**
	 * Turns each type "C" row into the one-element marker {"CDSCONFIGURED"}. Any other row is
	 * matched by name to its providerTable row, then to the providers entry with the same id. That
	 * entry's column 1 is replaced by the current environment's pick from the row's semicolon
	 * value list. Rows without a providers match stay null in the result, and a name with no
	 * "email"+name row makes match null and throws.
	 */
	public static String[][] mapProviderRows(String[][] list) {
		// Only the outer array is duplicated, so out[i] is the same String[] as the providers
		// entry. The write to out[i][1] therefore changes that provider's URL for every later
		// lookup.
		String[][] providers = copyProviders();
		String[][] out = new String[list.length][];
		for (int i = 0; i < list.length; i++) {
			if (list[i][typeColumn].equals("C")) {
				out[i] = new String[1];
				out[i][0] = "CDSCONFIGURED";
				continue;
			}
			String name = list[i][nameColumn];
			String[] match = findProviderRow("email" + name);
			for (int j = 0; j < providers.length; j++) {
				if (providers[j][providerIdColumn] != null &&
					providers[j][providerIdColumn].equals(match[providerIdColumn])) {
					out[i] = providers[j];
					String urlVal = list[i][valueColumn];
					String[] urls = EmailUtils.splitSemicolons(urlVal);
					String chosen = valueForEnvironment(urls);
					// Example: the value "u0;u1;u2;u3" with envColumn 1 sets column 1 to "u1". A
					// list shorter than envColumn+1 leaves the URL as it was.
					if (chosen != null) out[i][1] = chosen;
					break;
				}
			}
		}
		return out;
	}

	/**
	 * For key "27" with a non-negative account index, first tries that account's slot 1. Otherwise
	 * the key is compared with column 9 of providerTable (the id before stripping), and the
	 * matching row's name key is turned into a localized string through providerIdMap and
	 * ResourceManager. No match returns "". A matching row whose name key is missing from
	 * providerIdMap throws NullPointerException when unboxing.
	 */
	public static String getProviderValue(String key, int accountIdx) {
		if (key.equals("27") && accountIdx > -1) {
			String v = getAccountField(accountIdx, 1);
			if (!EmailUtils.isEmpty(v)) return v;
		}
		for (int i = 0; i < providerTable.length; i++) {
			if (key.equals(providerTable[i][9])) {
				short id = ((Short) providerIdMap.get(providerTable[i][1])).shortValue();
				return ResourceManager.getMessage(id);
			}
		}
		return "";
	}

	// ===== Initialize =====
	public static final synchronized boolean initialize() {
		// Version tag written to "RMSVersion". A stored tag that differs is overwritten with this
		// one while the records are kept.
		String storeVersion = "3.1.1";
		Vector iconKeys = new Vector();
		// The skin names go in before the image keys, so the image cache receives them in that
		// order.
		for (int i = 0; i < skinNames.length; i++) iconKeys.addElement(skinNames[i]);
		for (int i = 0; i < imageKeys.length; i++) iconKeys.addElement(imageKeys[i]);

		// ResourceManager must be ready before the string lookups below and before resetStore,
		// which reads messages 412 and 415 for the quick-text defaults.
		ResourceManager.initialize();

		// Maps provider name keys to message ids for getProviderValue. The WHITELABEL and CDS keys
		// share the id 164.
		providerIdMap.put("PROVIDER_NAME_AIM",         new Short((short) 136));
		providerIdMap.put("PROVIDER_NAME_AOL",         new Short((short) 137));
		providerIdMap.put("PROVIDER_NAME_BELLSOUTH",   new Short((short) 139));
		providerIdMap.put("PROVIDER_NAME_GEN",         new Short((short) 145));
		providerIdMap.put("PROVIDER_NAME_HOTMAIL",     new Short((short) 148));
		providerIdMap.put("PROVIDER_NAME_ROGERS",      new Short((short) 157));
		providerIdMap.put("PROVIDER_NAME_SBCYAHOO",    new Short((short) 159));
		providerIdMap.put("PROVIDER_NAME_YAHOO",       new Short((short) 165));
		providerIdMap.put("PROVIDER_NAME_EARTHLINK",   new Short((short) 144));
		providerIdMap.put("PROVIDER_NAME_COMCAST",     new Short((short) 141));
		providerIdMap.put("PROVIDER_NAME_NETZERO",     new Short((short) 153));
		providerIdMap.put("PROVIDER_NAME_MINDSPRING",  new Short((short) 152));
		providerIdMap.put("PROVIDER_NAME_JUNO",        new Short((short) 150));
		providerIdMap.put("PROVIDER_NAME_ADELPHIA",    new Short((short) 135));
		providerIdMap.put("PROVIDER_NAME_ATT",         new Short((short) 138));
		providerIdMap.put("PROVIDER_NAME_CHARTER",     new Short((short) 140));
		providerIdMap.put("PROVIDER_NAME_COX",         new Short((short) 143));
		providerIdMap.put("PROVIDER_NAME_COMPUSERVE",  new Short((short) 142));
		providerIdMap.put("PROVIDER_NAME_GMAIL",       new Short((short) 146));
		providerIdMap.put("PROVIDER_NAME_MAC",         new Short((short) 151));
		providerIdMap.put("PROVIDER_NAME_OPTIMUM",     new Short((short) 154));
		providerIdMap.put("PROVIDER_NAME_ROADRUNNER",  new Short((short) 156));
		providerIdMap.put("PROVIDER_NAME_SBCGLOBAL",   new Short((short) 158));
		providerIdMap.put("PROVIDER_NAME_VERIZON",     new Short((short) 162));
		providerIdMap.put("PROVIDER_NAME_HOTPOP",      new Short((short) 149));
		providerIdMap.put("PROVIDER_NAME_TELUS",       new Short((short) 161));
		providerIdMap.put("PROVIDER_NAME_SYMPATICO",   new Short((short) 160));
		providerIdMap.put("PROVIDER_NAME_WHITELABEL",  new Short((short) 164));
		providerIdMap.put("PROVIDER_NAME_VIDEOTRON",   new Short((short) 163));
		providerIdMap.put("PROVIDER_NAME_CDS",         new Short((short) 164));
		providerIdMap.put("PROVIDER_NAME_OVI",         new Short((short) 155));
		providerIdMap.put("PROVIDER_NAME_GOOGLEMAIL",  new Short((short) 147));

		EmailUtils.setImageCache(iconKeys);

		// Falls back to a visible marker string when the MIDlet-Version property is absent.
		midletVersion = EmailUtils.getPropertyOrDefault("MIDlet-Version",
			"*** UNDEFINED MIDlet-Version ***");

		// Null when the property is absent, which selects column 1 below. A value that is not an
		// integer makes parseInt throw out of initialize.
		String projectEnv = EmailUtils.getPropertyOrDefault("ProjectEnv", null);

		boolean projectEnvSet = false;

		// On the standard platform, the store key is bound to the device model.
		if (getSession().isStandardPlatform()) {
			storeKey = keyPrefix + getSession().getDeviceModel();
		}

		// The standard platform forces column 0, a missing ProjectEnv gives column 1, and one of
		// four recognised codes gives 0 to 3. Any other code leaves projectEnvSet false, so
		// initialize returns false before touching storage.
		if (getSession().isStandardPlatform()) {
			envColumn = envSetting = 0;
			projectEnvSet = true;
		} else if (projectEnv == null) {
			envColumn = envSetting = 1;
			projectEnvSet = true;
		} else {
			int env = Integer.parseInt(projectEnv);
			projectEnvSet = true;
			switch (env) {
				case 0x1E53:
					envColumn = envSetting = 0;
					break;
				case 0x2A:
					envColumn = envSetting = 1;
					break;
				case 0x01C0:
					envColumn = envSetting = 2;
					break;
				case 0x49:
					envColumn = envSetting = 3;
					break;
				default:
					projectEnvSet = false;
			}
		}
		if (!projectEnvSet) {
			return false;
		}

		// The settings store must exist before cleanupStores, because cleanupStores can call
		// resetStore, which writes through this store.
		settingsStore = new PersistentStore("ACCT-", -1, -1, false, "!@$234*@_GLOBAL_CONF");
		String storedVersion = storeVersion;
		// Runs before the tables are built and before the stored config is read, so a reset here
		// is followed by reading the defaults it just wrote.
		cleanupStores(storeVersion);

		// Depends on envColumn being set above, because each definition's column 2 is filled from
		// that URL column.
		buildProviderTables();

		settingsStore.setOpen(true);
		// Both records are read in one open/close pair. globalConfig may still be replaced by
		// resetStore below.
		globalConfig = settingsStore.read("GLOBALCONF");
		String[] rmsVersion = settingsStore.read("RMSVersion");
		settingsStore.setOpen(false);

		// Drops any list left from an earlier initialize so records are not loaded twice.
		if (accounts != null) {
			accounts.removeAllElements();
			accounts = null;
			System.gc();
		}
		accounts = new Vector();

		int rmsStatus;
		// rmsStatus is 2 when no version is stored, 0 when it matches storeVersion, and 1 when it
		// differs. A mismatch is rewritten to the current tag and then treated as a match.
		if (rmsVersion.length == 0) {
			rmsStatus = 2;
		} else {
			rmsStatus = rmsVersion[0].equals(storeVersion) ? 0 : 1;
		}

		if (rmsStatus == 1) {
			if (rmsVersion != null && rmsVersion.length > 0) {
				settingsStore.setOpen(true);
				rmsVersion[0] = String.valueOf(storedVersion);
				settingsStore.write("RMSVersion", rmsVersion);
				settingsStore.setOpen(false);
			}
			rmsStatus = 0;
		}

		// The stored config is used only when it has exactly MAX_GLOBAL_FIELDS slots. Otherwise,
		// or when no version was stored, resetStore wipes the record stores and writes defaults.
		int configStatus = (globalConfig == null || globalConfig.length != MAX_GLOBAL_FIELDS) ? 1 : 0;

		if (configStatus == 0 && rmsStatus != 2) {
			// refreshAccounts can itself fall back to resetStore when a loaded record has a bad
			// provider index.
			loadAccounts();
			refreshAccounts(storeVersion);
		} else {
			resetStore(storeVersion);
		}

		return true;
	}

	// ===== Resources loading =====
	private static String[] imageKeys = {
		"db", "wm", "icons", "anim", "notif", "db_tab", "s_icon",
		"n_icon", "folder", "softnote", "status"
	};
	private static String[] imageNames = {
		"app", "about", "dlg", "icons_prov", "op_logo", "bg", "ud",
		"sfk_bg", "sfk_option_key", "rsa_logo", "tab", "popup_menu",
		"cb_rb", "add_account", "case_sensitive", "tips_icon", "tips_text",
		"tips_prog", "newmail", "op_logo_about", "op_logo", "other_prov",
		"about_msn", "tips_text_yahoo", "about_other_lang", "at", "collapse",
		"expand", "arrows", "shortcuts", "signin", "ac_icon", "ad_icon",
		"an_icon", "file_browser", "progress_bar", "dot_progress_bar",
		"dlg_popup", "splash", "wait", "text_mode"
	};
	/**
	 * Added to the image cache keys ahead of imageKeys in initialize.
	 */
	private static String[] skinNames = { "sfk_bg", "sfk_option_key", "tab" };

	/**
	 * Provider index last requested through selectProvider. loadResources saves it and restores it
	 * around its sweep through the skins.
	 */
	private static int pendingIndex = -1;
	public static int defaultColor = 0x111060;

	private static int[] fillColors   = { 0x8FDE, 0x4E82, 0xFF_FFFF };
	private static int[] borderColors = { 0x8FDE, 0x4E82, 0xFF_FFFF };
	private static int[] textColors   = { 0xFF_EB87, 0xFF_7F00, 0x00_0000 };
	private static int[] accentColors = { 0x33_99_CC, 0x2E_73_48, 0xFF_FF_FF };
	private static int[] iconColors   = { 0xAF_CF_ED, 0xFF_FF_FF };
	private static int[] hoverColors  = { 0xC0_CF_DD, 0xFF_FF_FF };
	private static int[] pressedColors= { 0x0C_66_C0_DD, 0xFF_FF_FF };
	private static int[] plainColors  = { 0xC1_C1_C1, 0xFF_FF_FF };
	private static int[][] colorSets  = { fillColors, borderColors, textColors };
	private static int[][] iconColorSets = { iconColors, hoverColors, pressedColors };

	/**
	 * One array per skin 0 to 10, filled by loadResources.
	 */
	private static String[][] folderLists = new String[11][];
	public static String[] fileList;
	/**
	 * Result of ResourceCache.open in loadResources, false until loadResources runs.
	 */
	public static boolean resourcesReady = false;

	/**
	 * Collects six icon paths and three fixed XML paths. Then, for each of the 11 skins in
	 * providerNameKeys, adds the skin's path for icon code 0x100600, once even when skins share
	 * it. fileList receives the combined list, and each path becomes a CdsRecord numbered by
	 * position for BrandingCache and ResourceCache.
	 */
	public static void loadResources() {
		Vector iconPaths = new Vector();
		iconPaths.addElement(EmailUtils.getIconPath(0x110D00));
		iconPaths.addElement(EmailUtils.getIconPath(0x130400));
		iconPaths.addElement(EmailUtils.getIconPath(0x111300));
		iconPaths.addElement(EmailUtils.getIconPath(0x111500));
		iconPaths.addElement(EmailUtils.getIconPath(0x110100));
		iconPaths.addElement(EmailUtils.getIconPath(0x110500));
		iconPaths.addElement("/email/data/providers.xml");
		iconPaths.addElement("/email/data/config.xml");
		iconPaths.addElement("/email/data/colors.xml");

		Vector brandPaths = new Vector(iconPaths.size() << 1);
		for (int i = 0; i < iconPaths.size(); i++) {
			brandPaths.addElement(iconPaths.elementAt(i));
		}

		// selectProvider overwrites pendingIndex, so the caller's pending selection is saved here
		// and reapplied after the sweep.
		int ac = pendingIndex;
		for (int i = 0; i < 11; i++) {
			Vector colorPaths = new Vector();
			// Each switch goes through applySelection with UI updates on, so the sweep also
			// changes the visible skin until the restore below.
			selectProvider(i, true);
			String colorPath = EmailUtils.getIconPath(0x100600);
			// The contains checks keep each path once in both lists. For example, two skins
			// sharing one path add a single entry.
			if (!brandPaths.contains(colorPath)) {
				brandPaths.addElement(colorPath);
			}
			if (!iconPaths.contains(colorPath)) {
				iconPaths.addElement(colorPath);
			}
			folderLists[i] = new String[colorPaths.size()];
			for (int j = 0; j < colorPaths.size(); j++) {
				folderLists[i][j] = (String) colorPaths.elementAt(j);
			}
		}
		selectProvider(ac, true);

		fileList = new String[iconPaths.size()];
		iconPaths.copyInto(fileList);

		// Record ids follow list order, so record i describes brandPaths[i]; the same path fills
		// all three path arguments.
		CdsRecord[] records = new CdsRecord[brandPaths.size()];
		for (int i = 0; i < brandPaths.size(); i++) {
			String path = (String) brandPaths.elementAt(i);
			records[i] = new CdsRecord(i, path, path, path, null);
		}
		// The branding cache entries are replaced first, then the resource cache is opened on the
		// same records and committed.
		BrandingCache.instance.replaceEntries(records);
		resourcesReady = ResourceCache.instance.open(records);
		ResourceCache.instance.commit();
	}

	/**
	 * Rewrites account slots 2 and 3 from the provider named by slot 0, copying provider columns 1
	 * and 2. The single save at the second call stores both values, because they change the same
	 * array. A slot 0 that does not parse, or an index error while copying, calls resetStore,
	 * which wipes the stores and the account list, and stops the loop. An unknown id yields empty
	 * strings.
	 */
	private static void refreshAccounts(String storeVersion) {
		for (int i = 0; i < accounts.size(); i++) {
			try {
				int idx = Integer.parseInt(getAccountField(i, 0));
				setAccountField(i, 2, getProviderField(idx, (short) 1), false);
				setAccountField(i, 3, getProviderField(idx, (short) 2), true);
			} catch (ArrayIndexOutOfBoundsException e) {
				resetStore(storeVersion); return;
			} catch (NumberFormatException e) {
				resetStore(storeVersion); return;
			}
		}
	}

	/**
	 * Refreshes slot 2 of each account from its provider's column 1 and saves each record.
	 * Provider index 29 takes the value from provider 27 instead. Any exception stops the loop
	 * silently, leaving the earlier accounts already updated.
	 */
	public static void refreshDisplayNames() {
		try {
			for (int i = 0; i < accounts.size(); i++) {
				int idx = Integer.parseInt(getAccountField(i, 0));
				if (idx != 29) {
					setAccountField(i, 2, getProviderField(idx, (short) 1), true);
				} else {
					setAccountField(i, 2, getProviderField(27, (short) 1), true);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Reads "ACCT-0", "ACCT-1" and so on until a record is missing or empty, so accounts must be
	 * stored at contiguous indices; a gap hides every later record. The store is opened and closed
	 * for each record.
	 */
	private static void loadAccounts() {
		int idx = 0;
		while (true) {
			settingsStore.setOpen(true);
			String[] acct = settingsStore.read("ACCT-" + idx);
			settingsStore.setOpen(false);
			if (acct == null || acct.length <= 0) break;
			accounts.addElement(acct);
			idx++;
		}
	}

	/**
	 * Splits each provider definition and URL list on semicolons and replaces column 2 of each
	 * definition with its environment URL. It then assembles providers from the rows named by
	 * accountTypeKeys plus the "emailcds" row. With the shown data, providers holds nine rows.
	 */
	private static void buildProviderTables() {
		providerTable = new String[providerConfigs.length][];
		for (int i = 0; i < providerConfigs.length; i++) {
			providerTable[i] = EmailUtils.splitSemicolons(providerConfigs[i]);
		}

		urlTable = new String[providerUrls.length][];
		for (int i = 0; i < providerUrls.length; i++) {
			urlTable[i] = EmailUtils.splitSemicolons(providerUrls[i]);
		}

		// Indexes providerConfigs and urlTable together, so the i-th URL list belongs to the i-th
		// definition.
		for (int i = 0; i < providerConfigs.length; i++) {
			providerTable[i][2] = valueForEnvironment(urlTable[i]);
		}

		Vector provList = new Vector(accountTypeKeys.length);
		for (int i = 0; i < accountTypeKeys.length; i++) {
			if (!accountTypeKeys[i].startsWith("CDS-")) {
				String[] row = findProviderRow("email" + accountTypeKeys[i]);
				// Every key must have a matching definition; a missing one adds null here, which
				// later scans of providers would dereference.
				provList.addElement(row);
			}
		}
		provList.addElement(findProviderRow("emailcds"));

		providers = new String[provList.size()][];
		for (int i = 0; i < provList.size(); i++) {
			providers[i] = (String[]) provList.elementAt(i);
		}

		// With the shown rows, providers[0] is the row for the first key in accountTypeKeys, and
		// its id column parses to 30.
		firstProviderId = (short) Integer.parseInt(providers[0][providerIdColumn]);
	}

	// ===== Store cleanup =====
	private static final void cleanupStores(String storeVersion) {
		// Lists the existing record stores. Each store whose name appears in specialRecordKeys is
		// either handled by a full reset, when its keep flag is true, or cleared through a
		// PersistentStore opened with the paired record name and then deleted. A null listing also
		// triggers a full reset. Any failure while clearing or deleting is rethrown as
		// NullPointerException.
		Vector keyVec = new Vector();
		for (int i = 0; i < specialRecordKeys.length; i++) keyVec.addElement(specialRecordKeys[i]);
		String[] allStores;
		if ((allStores = RecordStore.listRecordStores()) == null) {
			resetStore(storeVersion); return;
		}

		for (int i = 0; allStores != null && i < allStores.length; i++) {
			String storeName = allStores[i];
			int idx = keyVec.indexOf(storeName);
			if (idx > -1) {
				String rName = recordNames[idx];
				// Returns right after resetStore, so stores later in the listing are not examined.
				if (specialRecordKeep[idx]) {
					resetStore(storeVersion); return;
				}
				try {
					PersistentStore tmp = new PersistentStore(rName, -1, -1, false, storeName);
					tmp.clear();
					RecordStore.deleteRecordStore(storeName);
				} catch (Throwable t) {
					throw new NullPointerException("We should never reach this. Investigate doStoreCheckAndRecovery. Thanks.");
				}
			}
		}
	}

	/**
	 * Clears every existing record store, rebuilds the 42 default global slots and seeds slot 15
	 * with a random long, then writes "GLOBALCONF" and "RMSVersion". Quick-text defaults are
	 * stored only when no "QUICKTEXT" record exists, and the in-memory account list is emptied.
	 * Because slot 15 feeds password encryption, a new seed produces different keys from then on.
	 */
	private static final void resetStore(String storeVersion) {
		String[] allStores = RecordStore.listRecordStores();
		if (allStores != null) {
			for (int i = 0; i < allStores.length; i++) {
				PersistentStore tmp = new PersistentStore(allStores[i], -1, -1, false);
				tmp.clear();
			}
		}

		// Slot meanings come from the readers: slot 0 is the current account, 5 the inverted
		// feature mask (0 leaves every feature bit clear), 11 the feature bits and 15 the seed.
		// Slot 25 is filled by applySelection... by applyServerConfig from
		// EMAIL_CDS_UPDATE_CHECK_INTERVAL, and slots 27 to 30 and 36 to 40 hold server-provided
		// help and URL values. Slot 11 is assigned before slot 10, but both end up "0".
		globalConfig = new String[MAX_GLOBAL_FIELDS];
		globalConfig[0]  = "0";
		globalConfig[1]  = "0";
		globalConfig[2]  = "0";
		globalConfig[3]  = "1";
		globalConfig[4]  = "5";
		globalConfig[5]  = "0";
		globalConfig[6]  = "0";
		globalConfig[7]  = "1";
		globalConfig[8]  = "1";
		globalConfig[9]  = "0";
		globalConfig[11] = "0";
		globalConfig[10] = "0";
		globalConfig[12] = "0";
		globalConfig[13] = "0";
		globalConfig[14] = "-1";
		globalConfig[15] = "-1";
		globalConfig[16] = "-1";
		globalConfig[17] = "";
		globalConfig[18] = "0";
		globalConfig[19] = "-1";
		globalConfig[20] = "0";
		globalConfig[21] = "0";
		globalConfig[22] = "1";
		globalConfig[23] = "1";
		globalConfig[24] = "1";
		globalConfig[25] = "604800000";
		globalConfig[26] = "0";
		globalConfig[27] = "";
		globalConfig[28] = "";
		globalConfig[29] = "";
		globalConfig[30] = "";
		globalConfig[31] = "0";
		globalConfig[32] = "0";
		globalConfig[33] = "1";
		globalConfig[34] = "0";
		globalConfig[35] = "1";
		globalConfig[36] = "";
		globalConfig[37] = "http://signup.example";
		globalConfig[38] = "http://terms.example";
		globalConfig[39] = "http://privacy.example";
		globalConfig[40] = "1";
		globalConfig[41] = "-1";

		// Checks that each of the 42 slots was assigned above. A skipped index throws
		// NullPointerException before anything is written.
		for (int i = 0; i < MAX_GLOBAL_FIELDS; i++) {
			if (globalConfig[i] == null) {
				throw new NullPointerException();
			}
		}

		// The random seed overwrites the "-1" assigned to slot 15 above, so each reset produces a
		// new encryption seed.
		Random rng = new Random();
		globalConfig[15] = Long.toString(rng.nextLong());
		settingsStore.setOpen(true);
		settingsStore.write("GLOBALCONF", globalConfig);
		settingsStore.write("RMSVersion", new String[] { storeVersion });
		// hasRecord closes the store, so saveQuickText reopens it before writing.
		if (!hasRecord("QUICKTEXT")) {
			saveQuickText(loadQuickTextDefaults());
		}
		settingsStore.setOpen(false);
		// The stored records were cleared above, so the in-memory list is emptied to match.
		if (accounts != null) {
			accounts.removeAllElements();
		}
	}

	/**
	 * Resets slot 32 to 0, then re-localizes the stored quick texts. "N" pairs get the current
	 * placeholder message 412, pairs marked "E" by setQuickText keep their text, and numeric
	 * markers take that line from the defaults in message 415. Afterwards, for accounts whose slot
	 * 35 is "0", slot 26 is refreshed from ResourceManager using the account's slot 3 as provider
	 * id.
	 */
	public static synchronized void updateQuickText() {
		setGlobalInt(((short) 32), 0);
		String[] defaults = loadQuickTextDefaults();
		settingsStore.setOpen(true);
		String[] current = readQuickText();

		for (int i = 0; i < defaults.length; i++) {
			int idx = i << 1;
			// Stops when the stored array has fewer pairs than there are defaults. Example: with 9
			// defaults but 6 stored pairs (12 strings), the loop stops at i = 6.
			if (idx + 2 > current.length) break;
			String key = current[idx];
			if ("N".equals(key)) {
				current[idx + 1] = ResourceManager.getMessage(412);
			} else if ("E".equals(key)) {
			} else {
				try {
					// A marker that parses as 4 takes defaults[4]. A number at or above
					// defaults.length, or a marker that is not a number, leaves the text
					// unchanged.
					int slot = Integer.parseInt(key);
					if (slot < defaults.length) {
						current[idx + 1] = defaults[slot];
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		settingsStore.write("QUICKTEXT", current);
		settingsStore.flush();
		settingsStore.setOpen(false);

		for (int i = 0; i < accounts.size(); i++) {
			// updateAccount sets slot 35 to "1", so accounts whose value was set through it keep
			// their slot 26.
			if ("0".equals(getAccountField(i, 35))) {
				int providerId = Integer.parseInt(getAccountField(i, 3));
				setAccountField(i, 26, ResourceManager.getStringForVariant(ResourceManager.variantKeyIds, providerId), true);
			}
		}
	}

	/**
	 * Splits message 415 on newlines into at most nine defaults and fills any missing lines with
	 * placeholder message 412. Example: three lines give three texts and six placeholders, while
	 * twelve lines keep the first nine.
	 */
	private static String[] loadQuickTextDefaults() {
		String raw = ResourceManager.getMessage(415);
		String[] lines = EmailUtils.splitString(raw, '\n', false);
		String[] result = new String[9];
		System.arraycopy(lines, 0, result, 0, Math.min(lines.length, 9));
		for (int i = lines.length; i < 9; i++) {
			result[i] = ResourceManager.getMessage(412);
		}
		return result;
	}

	/**
	 * Stores the texts as marker/text pairs: "N" when a text equals the placeholder message,
	 * otherwise the text's index as a string. Example: {"Hi", placeholder} becomes {"0", "Hi",
	 * "N", placeholder}.
	 */
	private static void saveQuickText(String[] texts) {
		settingsStore.setOpen(true);
		String[] stored = new String[texts.length << 1];
		String ph = ResourceManager.getMessage(412);
		for (int i = 0; i < texts.length; i++) {
			int idx = i << 1;
			if (ph.equals(texts[i])) {
				stored[idx] = "N";
			} else {
				stored[idx] = Integer.toString(i);
			}
			stored[idx + 1] = texts[i];
		}
		settingsStore.write("QUICKTEXT", stored);
		settingsStore.flush();
		settingsStore.setOpen(false);
	}

	/**
	 * Compares key with each record key. It opens and closes the store itself, closing it even
	 * when the caller had it open.
	 */
	private static boolean hasRecord(String key) {
		settingsStore.setOpen(true);
		String[] all = settingsStore.listKeys();
		settingsStore.setOpen(false);
		for (int i = 0; i < all.length; i++) {
			if (key.compareTo(all[i]) == 0) return true;
		}
		return false;
	}

	/**
	 * Returns the text half of each pair. readQuickText trims to an even length, so stored.length
	 * / 2 covers every pair.
	 */
	public static String[] getQuickTextValues() {
		settingsStore.setOpen(true);
		String[] stored = readQuickText();
		settingsStore.flush();
		settingsStore.setOpen(false);
		String[] vals = new String[stored.length / 2];
		for (int i = 0; i < vals.length; i++) {
			vals[i] = stored[(i << 1) + 1];
		}
		return vals;
	}

	/**
	 * Marks the pair "E" so that updateQuickText leaves the text as written. Returns false for an
	 * index outside the stored pairs.
	 */
	public static boolean setQuickText(int idx, String text) {
		return writeQuickTextPair(idx, "E", text);
	}

	/**
	 * Puts the placeholder back with marker "N", which updateQuickText re-localizes later.
	 */
	public static boolean resetQuickText(int idx) {
		return writeQuickTextPair(idx, "N", ResourceManager.getMessage(412));
	}

	/**
	 * Overwrites one pair in place; pair idx occupies positions 2*idx and 2*idx+1. Returns false
	 * without writing when the pair does not exist; otherwise returns the store's write result.
	 */
	private static boolean writeQuickTextPair(int idx, String marker, String text) {
		settingsStore.setOpen(true);
		String[] stored = readQuickText();
		int pos = idx << 1;
		if (pos < 0 || pos >= stored.length) {
			settingsStore.flush();
			settingsStore.setOpen(false);
			return false;
		}
		stored[pos] = marker;
		stored[pos + 1] = text;
		boolean ok = settingsStore.write("QUICKTEXT", stored);
		settingsStore.flush();
		settingsStore.setOpen(false);
		return ok;
	}

	/**
	 * Moves the chosen pair to the front and shifts the pairs before it back by one, keeping the
	 * array length. Example: pairs P0 P1 P2 with idx 2 become P2 P0 P1. Returns false for an index
	 * outside the stored pairs.
	 */
	public static boolean removeQuickText(int idx) {
		settingsStore.setOpen(true);
		String[] stored = readQuickText();
		int pos = idx << 1;
		if (pos < 0 || pos >= stored.length) {
			settingsStore.flush();
			settingsStore.setOpen(false);
			return false;
		}
		String[] moved = new String[stored.length];
		System.arraycopy(stored, pos, moved, 0, 2);
		if (pos > 0) System.arraycopy(stored, 0, moved, 2, pos);
		if (pos < stored.length - 2) {
			System.arraycopy(stored, pos + 2, moved, pos + 2, stored.length - pos - 2);
		}
		boolean ok = settingsStore.write("QUICKTEXT", moved);
		settingsStore.flush();
		settingsStore.setOpen(false);
		return ok;
	}

	/**
	 * Drops a trailing unpaired string so that callers can address whole pairs; for example, 7
	 * strings become 6. Must be called with the store open.
	 */
	private static String[] readQuickText() {
		String[] stored = settingsStore.read("QUICKTEXT");
		if (stored.length % 2 != 0) {
			String[] trimmed = new String[stored.length - stored.length % 2];
			System.arraycopy(stored, 0, trimmed, 0, trimmed.length);
			stored = trimmed;
		}
		return stored;
	}

	/**
	 * Builds a semicolon list from two parallel vectors, taking a's element when it is non-empty
	 * and b's otherwise; positions empty in both add nothing. A vector shorter than the longer one
	 * contributes empty strings at every position, and a null vector counts as empty. Example: a =
	 * {"x", ""} and b = {"", "y"} give "x;y".
	 */
	public static String joinNonEmpty(Vector a, Vector b) {
		String s = null;
		if (a == null) a = new Vector();
		if (b == null) b = new Vector();
		StringBuffer sb = new StringBuffer();
		int n = Math.max(a.size(), b.size());
		for (int i = 0; i < n; i++) {
			String va = a.size() == n ? (String) a.elementAt(i) : "";
			String vb = b.size() == n ? (String) b.elementAt(i) : "";
			boolean added = false;
			if (!EmailUtils.isEmpty(va)) {
				sb.append(va);
				added = true;
			} else if (!EmailUtils.isEmpty(vb)) {
				sb.append(vb);
				added = true;
			}
			if (added && i != n - 1) {
				sb.append(';');
			}
		}
		s = sb.toString();
		return s;
	}

	/**
	 * Both counts read structures created in initialize.
	 */
	public static final int getAccountCount() { return accounts.size(); }
	public static final int getProviderCount() { return providers.length; }

	// ===== Listener notifications =====
	public static final synchronized void notifyListeners(String text) {
		for (int i = 0; listeners != null && i < listeners.size(); i++) {
			TextListener tl = (TextListener) listeners.elementAt(i);
			tl.onText(text);
		}
	}

	// ===== Account lookup =====
	public static final synchronized int findAccountIndex(String value) {
		// Looks accounts up by slot 10, the location string that addAccount stores as "" when none
		// was given.
		return findAccountIndexByKey((short) 10, value);
	}

	/**
	 * Returns the first account whose given slot equals value, or -1. Records that are null, empty
	 * or longer than 36 slots are skipped.
	 */
	public static synchronized int findAccountIndexByKey(short fieldIdx, String value) {
		if (accounts == null) return -1;
		for (int i = 0; i < accounts.size(); i++) {
			String[] a = (String[]) accounts.elementAt(i);
			if (a == null || a.length <= 0 || a.length > 0x24) continue;
			if (a[fieldIdx].equals(value)) return i;
		}
		return -1;
	}

	/**
	 * Reads slot 0, defaulting to 0 when it does not parse, and clamps the result to the last
	 * account. With no accounts the result is -1, which getSavedProviderIndexOrDefault treats as
	 * having no current account.
	 */
	public static final synchronized int getCurrentAccountIndex() {
		int idx = parseIntOr(globalConfig[0], 0);
		if (idx >= accounts.size()) idx = accounts.size() - 1;
		return idx;
	}

	/**
	 * Stores the index in slot 0 and marks the config dirty. The value reaches storage only
	 * through saveIfDirty.
	 */
	public static final synchronized void setCurrentAccountIndex(int idx) {
		if (idx > accounts.size()) idx = accounts.size() - 1;
		globalConfig[0] = String.valueOf(idx);
		globalDirty = true;
	}

	/**
	 * Returns the account's slot 25 as an int, or 0 when it does not parse. Returns -1 when no
	 * account has that slot-10 value.
	 */
	public static final synchronized int getAccountRefIndex(String key) {
		int idx = findAccountIndex(key);
		if (!isValidIndex(idx)) return -1;
		return parseIntOr(getAccountField(idx, 25), 0);
	}

	/**
	 * Returns slot 26 of the account found by slot 10, or an empty string when no account matches.
	 */
	public static final synchronized String getAccountValue(String key) {
		int idx = findAccountIndex(key);
		if (!isValidIndex(idx)) return "";
		return getAccountField(idx, 26);
	}

	/**
	 * Sets slots 25 and 26 and marks slot 35 as "1", saving after each write; slot 35 "1" stops
	 * updateQuickText from overwriting slot 26. Returns the account index, or -1.
	 */
	public static final synchronized int updateAccount(String key, int ref, String val) {
		int idx = findAccountIndex(key);
		if (!isValidIndex(idx)) return -1;
		setAccountField(idx, 25, Integer.toString(ref), true);
		setAccountField(idx, 26, val, true);
		setAccountField(idx, 35, "1", true);
		return idx;
	}

	// ===== Global config access =====
	private static synchronized boolean flushGlobalConfig() {
		// The dirty flag stays set when the write fails, so a later saveIfDirty retries. The
		// result is true once nothing is pending.
		if (globalDirty) {
			settingsStore.setOpen(true);
			globalDirty = !settingsStore.write("GLOBALCONF", globalConfig);
			settingsStore.setOpen(false);
		}
		return !globalDirty;
	}

	/**
	 * True when nothing was pending or when the write succeeded.
	 */
	public static final synchronized boolean saveIfDirty() {
		return globalDirty ? flushGlobalConfig() : !globalDirty;
	}

	/**
	 * Throws NumberFormatException for slots holding text, such as the empty defaults of slots 27
	 * to 30.
	 */
	public static final synchronized int getGlobalInt(short field) {
		return Integer.parseInt(globalConfig[field]);
	}

	public static final synchronized String getGlobalString(short field) {
		return globalConfig[field];
	}

	public static final synchronized void setGlobalInt(short field, int val) {
		globalConfig[field] = String.valueOf(val);
		globalDirty = true;
	}

	/**
	 * Only the exact string "1" counts as set.
	 */
	public static final synchronized boolean isGlobalFlagSet(short field) {
		return "1".equals(globalConfig[field]);
	}

	public static final synchronized void setGlobalFlag(short field, boolean on) {
		globalConfig[field] = on ? "1" : "0";
		globalDirty = true;
	}

	public static final synchronized void setGlobalString(short field, String val) {
		globalConfig[field] = val;
		globalDirty = true;
	}

	public static final String getOffValue() { return "off"; }

	public static final boolean isFieldEmpty(int idx) {
		return EmailUtils.isEmpty(getAccountField(idx, 9));
	}

	/**
	 * Builds a 36-slot record for provider id providerIdx. Slot 0 holds the id, slots 2 and 3 the
	 * provider's URL and code columns, slots 4 and 5 emailAddr and displayName, slot 16 the
	 * creation time, slot 25 provider column 14, and slot 26 a variant string. index -1 appends,
	 * an existing index replaces, and any other value returns -1 without storing. The record is
	 * saved immediately.
	 */
	public static final synchronized int addAccount(int providerIdx, String emailAddr,
		String displayName, String password, boolean enabled,
		String extra1, String extra2, int index, String location,
		String fieldA, String fieldB) {
		// Ids 32 and up are rejected. A lower id with no provider row makes getProviderRow return
		// null and row[1] throw, so callers must pass an id present in providers.
		if (providerIdx >= 0x20) return -1;
		String[] row = getProviderRow(providerIdx);
		String[] acct = new String[0x24];
		acct[0] = String.valueOf(providerIdx);
		acct[2] = row[1];
		acct[3] = row[2];
		// The password is kept only when enabled is true and provider column 7 is "1". Example: id
		// 0 has "0" there, so its password is stored as the encryption of an empty string.
		boolean provEnabled = "1".equals(row[8 - 1]);
		acct[4] = emailAddr;
		acct[5] = displayName;
		acct[7] = enabled ? "1" : "0";
		acct[8] = "";
		acct[9] = extra1;
		acct[10] = (location == null) ? "" : location;
		acct[12] = (extra2 == null) ? "" : extra2;
		acct[11] = "0";
		acct[20] = fieldB;
		acct[19] = fieldA;
		acct[13] = "";
		acct[14] = String.valueOf(1);
		acct[15] = "";
		acct[16] = String.valueOf(System.currentTimeMillis());
		acct[17] = "";
		acct[18] = "0";
		acct[21] = "0";
		acct[22] = "0";
		acct[23] = "0";
		acct[24] = "0";
		// For id 29, column 14 is "0".
		acct[25] = getProviderField(providerIdx, (short) 14);
		acct[26] = ResourceManager.getStringFromTable(ResourceManager.variantKeyIds);
		acct[35] = "0";
		acct[27] = "";
		acct[28] = "";
		acct[1] = "";
		acct[29] = "";
		acct[30] = "";
		acct[31] = "";
		acct[32] = "";
		acct[33] = "";
		acct[34] = "0";

		// Slot 5 must be assigned before this call, because the encryption key is the slot-15 seed
		// followed by slot 5.
		encryptPassword(acct, enabled & provEnabled ? password : "");

		int insertIdx;
		if (index == -1) {
			insertIdx = accounts.size();
			accounts.addElement(acct);
		} else if (index >= 0 && index < accounts.size()) {
			insertIdx = index;
			accounts.setElementAt(acct, insertIdx);
		} else {
			return -1;
		}
		saveAccount(insertIdx);
		return insertIdx;
	}

	/**
	 * Only ids 0, 2 and 3 map to a non-empty suffix; every other id, listed or not, gives an empty
	 * string.
	 */
	public static final String getDefaultDomain(short providerId) {
		return providerId == (short) 1 ? "" :
			   (providerId == (short) 4 ? "" :
			   (providerId == (short) 0 ? "@yahoo.com" :
			   (providerId == (short) 2 ? "@aol.com" :
			   (providerId == (short) 3 ? "@aim.com" :
			   (providerId == (short) 6 ? "" :
			   (providerId == (short) 9 ? "" :
			   (providerId == (short) 0xA ? "" :
			   (providerId == (short) 0xB ? "" :
			   (providerId == (short) 0xC ? "" :
			   (providerId == (short) 0xD ? "" : ""))))))))));
	}

	/**
	 * Upper-cases the given address and cuts it at the first '@' unless providerIdx is 0x1B, then
	 * compares it, ignoring case, with slot 5 of every other account of the same provider id. With
	 * a location, a match also needs slot 17 to equal it ignoring case; without one, a match needs
	 * slot 17 empty. Example: an address whose part before '@' is "abc" matches slot 5 "ABC".
	 * excludeIndex is skipped, so a record can be checked against the others.
	 */
	public static final boolean isDuplicateAccount(String emailAddr, int providerIdx,
		int excludeIndex, String location) {
		int count = accounts.size();
		emailAddr = emailAddr.toUpperCase();
		int atIdx = emailAddr.indexOf("@");
		if (atIdx != -1 && atIdx < emailAddr.length() && (providerIdx != 0x1B)) {
			emailAddr = emailAddr.substring(0, atIdx);
		}
		String locKey = null;
		if (location != null && location.length() > 0) {
			locKey = location.toUpperCase();
		}
		for (int i = 0; i < count; i++) {
			if (i == excludeIndex) continue;
			String[] a = (String[]) accounts.elementAt(i);
			if (!a[5].toUpperCase().equals(emailAddr)) continue;
			if (Integer.parseInt(a[0]) != providerIdx) continue;
			if (locKey != null) {
				if (a[17].toUpperCase().equals(locKey)) return true;
			} else if (EmailUtils.isEmpty(a[17])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes slot fieldIdx of a valid account, turning null or empty values into "". Slot 6 is
	 * re-encrypted rather than stored as given, and invalid indices are ignored. With flush false,
	 * the change stays in memory until saveAccount.
	 */
	public static final synchronized void setAccountField(int idx, int fieldIdx, String value, boolean flush) {
		if (!isValidIndex(idx)) return;
		String[] a = (String[]) accounts.elementAt(idx);
		value = EmailUtils.isEmpty(value) ? "" : value;
		if (fieldIdx == 6) {
			encryptPassword(a, value);
		} else {
			a[fieldIdx] = value;
		}
		if (flush) saveAccount(idx);
	}

	/**
	 * Slot 6 comes back decrypted; an invalid index gives "".
	 */
	public static final synchronized String getAccountField(int idx, int fieldIdx) {
		if (!isValidIndex(idx)) return "";
		if (fieldIdx == 6) return decryptPassword((String[]) accounts.elementAt(idx));
		return ((String[]) accounts.elementAt(idx))[fieldIdx];
	}

	/**
	 * The key is the slot-15 seed followed by account slot 5, so changing slot 5 or the seed after
	 * encryption changes the key. To keep a password across a slot-5 change, read slot 6 first and
	 * write it back afterwards.
	 */
	public static final synchronized String decryptPassword(String[] acct) {
		String encrypted = acct[6];
		String email = acct[5];
		return EmailUtils.decryptFromHex(globalConfig[15] + email, encrypted);
	}

	public static final synchronized void encryptPassword(String[] acct, String password) {
		String email = acct[5];
		acct[6] = EmailUtils.encryptToHex(globalConfig[15] + email, password);
	}

	/**
	 * Returns the live record rather than a copy. Changes made to it show up in later reads, but
	 * reach storage only through saveAccount.
	 */
	public static final synchronized String[] getAccount(int idx) {
		if (!isValidIndex(idx)) return null;
		return (String[]) accounts.elementAt(idx);
	}

	/**
	 * Keeps "ACCT-" keys contiguous. Removing the last record deletes its key; removing an earlier
	 * one renames later records down by one. Example: removing index 1 of 4 renames ACCT-2 to
	 * ACCT-1 and ACCT-3 to ACCT-2. A failed rename stops the shift and leaves the in-memory list
	 * unchanged.
	 */
	public static final synchronized boolean removeAccount(int idx) {
		if (!isValidIndex(idx)) return false;
		int count = accounts.size();
		boolean ok = true;
		settingsStore.setOpen(true);
		if (idx == count - 1) {
			ok = settingsStore.delete("ACCT-" + idx);
		} else {
			for (int i = 0; i < count; i++) {
				if (i > idx) {
					String src  = "ACCT-" + i;
					String dest = "ACCT-" + (i - 1);
					settingsStore.delete(dest);
					// The target key is deleted first so that the rename does not meet an existing
					// record.
					if (!settingsStore.rename(src, dest)) { ok = false; break; }
				}
			}
		}
		settingsStore.setOpen(false);
		if (ok) accounts.removeElementAt(idx);
		return ok;
	}

	/**
	 * Keeps the providers whose column 21 is "1", as checked through isProviderEnabled, in
	 * providers order.
	 */
	public static final String[][] getEnabledProviders() {
		Vector v = new Vector();
		for (int i = 0; i < providers.length; i++) {
			if (isProviderEnabled(Integer.parseInt(providers[i][providerIdColumn]))) {
				v.addElement(providers[i]);
			}
		}
		String[][] out = new String[v.size()][];
		for (int i = 0; i < out.length; i++) out[i] = (String[]) v.elementAt(i);
		return out;
	}

	/**
	 * Copies only the outer array; the rows themselves are shared with providers.
	 */
	public static final String[][] copyProviders() {
		String[][] copy = new String[providers.length][];
		System.arraycopy(providers, 0, copy, 0, providers.length);
		return copy;
	}

	/**
	 * Drops the provider with id 0x1D, the id of the "emailcds" row, and keeps the others in
	 * order.
	 */
	public static final String[][] getSelectableProviders() {
		Vector v = new Vector(providers.length);
		for (int i = 0; i < providers.length; i++) {
			if (Integer.parseInt(providers[i][providerIdColumn]) != 0x1D) {
				v.addElement(providers[i]);
			}
		}
		String[][] out = new String[v.size()][];
		v.copyInto(out);
		return out;
	}

	/**
	 * Allowed when column 22 is "2", when it is "1" and restricted is true, when the id is 0, or
	 * when it is "3" and domainOverride is empty. Example: id 29 has column 22 "3", so it is
	 * allowed only without an override. An id with no provider row gives null, so none of the
	 * column rules match.
	 */
	public static boolean isOperationAllowed(int providerIdx, boolean restricted, String domainOverride) {
		String val = findProviderField(providerIdx, (short) 22);
		return "2".equals(val) || (restricted && "1".equals(val)) ||
			   providerIdx == 0 || ("3".equals(val) && EmailUtils.isEmpty(domainOverride));
	}

	/**
	 * Column 22 "3" marks a provider as restricted; id 29 carries it.
	 */
	public static boolean isRestricted(int providerIdx) {
		return "3".equals(findProviderField(providerIdx, (short) 22));
	}

	/**
	 * Column 21 decides; with the shown rows it is "0" for id 29 and id 8.
	 */
	public static boolean isProviderEnabled(int providerIdx) {
		return "1".equals(findProviderField(providerIdx, (short) 0x15));
	}

	/**
	 * Returns column 2 of the provider with this id as an int, or -1 when the id is outside 0..31
	 * or absent. Column 2 is the index that applySelection matches and that providerNameKeys is
	 * indexed by.
	 */
	public static final int getProviderCode(int providerIdx) {
		if (providerIdx < 0 || providerIdx >= 0x20) return -1;
		for (int i = 0; i < providers.length; i++) {
			if (Integer.parseInt(providers[i][providerIdColumn]) == providerIdx) {
				return Integer.parseInt(providers[i][2]);
			}
		}
		return -1;
	}

	/**
	 * Returns the column for a known id, and an empty string for unknown or out-of-range ids;
	 * findProviderField returns null in those cases instead.
	 */
	public static final String getProviderField(int providerIdx, short fieldIdx) {
		String result = "";
		if (providerIdx >= 0 && providerIdx < 32) {
			for (int i = 0; i < providers.length; i++) {
				if (Integer.parseInt(providers[i][providerIdColumn]) == providerIdx) {
					result = providers[i][fieldIdx].substring(0);
					return result;
				}
			}
			return result;
		}
		return result;
	}

	private static String findProviderField(int providerIdx, short fieldIdx) {
		if (providerIdx >= 0 && providerIdx < 32) {
			for (int i = 0; i < providers.length; i++) {
				int id = Integer.parseInt(providers[i][providerIdColumn]);
				if (id == providerIdx) return providers[i][fieldIdx];
			}
		}
		return null;
	}

	/**
	 * Column 6 "1" sets the flag. Example: id 29 has "1" and id 8 has "0".
	 */
	public static final boolean isProviderFlagSet(int providerIdx) {
		if (providerIdx < 0 || providerIdx >= 32) return false;
		for (int i = 0; i < providers.length; i++) {
			if (Integer.parseInt(providers[i][providerIdColumn]) == providerIdx) {
				return "1".equals(providers[i][6]);
			}
		}
		return false;
	}

	/**
	 * Available when the flag is clear and the id is neither 8 nor 0x1F.
	 */
	public static final boolean isProviderAvailable(int providerIdx) {
		return !isProviderFlagSet(providerIdx) && (providerIdx != 8 && providerIdx != 0x1F);
	}

	/**
	 * Returns a copy, so changes to the result do not reach providers. Returns null for
	 * out-of-range or unknown ids.
	 */
	public static final String[] getProviderRow(int providerIdx) {
		if (providerIdx < 0 || providerIdx >= 32) return null;
		String[] found = null;
		for (int i = 0; i < providers.length; i++) {
			if (Integer.parseInt(providers[i][providerIdColumn]) == providerIdx) {
				found = providers[i];
				break;
			}
		}
		if (found == null) return null;
		String[] copy = new String[found.length];
		System.arraycopy(found, 0, copy, 0, found.length);
		return copy;
	}

	/**
	 * With no accounts the index is -1, getAccountField returns "", and the result is false.
	 */
	public static final boolean isCurrentAccountFlagged() {
		boolean flagged = false;
		int idx = getCurrentAccountIndex();
		String val = getAccountField(idx, 0);
		if (!EmailUtils.isEmpty(val)) {
			int providerIdx = Integer.parseInt(val);
			flagged = isProviderFlagSet(providerIdx);
		}
		return flagged;
	}

	/**
	 * Writes the whole record under "ACCT-" plus its index. Returns false for an invalid index or
	 * a failed write.
	 */
	public static final synchronized boolean saveAccount(int idx) {
		if (!isValidIndex(idx)) return false;
		settingsStore.setOpen(true);
		boolean ok = settingsStore.write("ACCT-" + idx, (String[]) accounts.elementAt(idx));
		settingsStore.setOpen(false);
		return ok;
	}

	private static final boolean isValidIndex(int idx) {
		return idx >= 0 && idx < accounts.size();
	}

	// ==== Provider selection ====
	private static int selectedProvider = Integer.MAX_VALUE;
	/**
	 * Starts at 0, so a first applySelection with index 0 does not rebuild the softkey bar.
	 */
	private static int lastProvider = 0;

	public static final int getSelectedProvider() { return selectedProvider; }
	public static final int getPendingIndex() { return pendingIndex; }

	/**
	 * Records the request in pendingIndex before applying it with UI updates on.
	 */
	public static final void selectProvider(int providerIdx, boolean forceReapply) {
		pendingIndex = providerIdx;
		applySelection(providerIdx, forceReapply, true);
	}

	/**
	 * Switches the active skin when forced, when nothing was selected yet, or when the index
	 * differs. A negative index keeps the current skin, or picks 3 ("generic") when none was
	 * chosen; a real change updates the ResourceManager variant, the icon set and ItemScreen. The
	 * theme is applied on every call, and the softkey bar is rebuilt whenever the index differs
	 * from the previous call's.
	 */
	public static final void applySelection(int providerIdx, boolean forceReapply, boolean updateUI) {
		if (updateUI) {
			ItemScreen.setInitialSide((short) 1);
			ItemScreen.setPaintEnabled(false);
			ItemScreen.setAnimating(false);
		}
		int prev = selectedProvider;
		boolean changed = forceReapply || selectedProvider == Integer.MAX_VALUE ||
						  providerIdx != selectedProvider;
		if (changed) {
			if (providerIdx < 0) {
				if (selectedProvider == Integer.MAX_VALUE) selectedProvider = 3;
			} else {
				selectedProvider = providerIdx;
			}
			if (prev != selectedProvider) {
				if (updateUI) {
					// selectedProvider indexes providerNameKeys, so it must stay within 0..10 or
					// this lookup throws.
					ResourceManager.setVariant(providerNameKeys[selectedProvider], selectedProvider);
					ItemScreen.invalidateCommands(false);
				}
				EmailUtils.setIconSet(providerNameKeys[selectedProvider]);
				if (updateUI) {
					ItemScreen.setDefaultIconId(0x100000);
					ItemScreen.setTitleType(0x100100);
				}
			}
		}
		if (updateUI) ItemScreen.setSkinChanging(false);
		ResourceManager.applyTheme(providerIdx);
		int prev2 = lastProvider;
		lastProvider = providerIdx;
		if (prev2 != lastProvider) {
			boolean enabled = true;
			// Treats the index as a provider code (column 2), not an id. The first row with that
			// code supplies the id whose column 23 becomes the initSoftkeyBar argument. Example:
			// code 3 finds id 27, whose column 23 is "1", giving true. A code that no row carries
			// leaves the id at -1, so getProviderField returns "" and the argument is false.
			if (providerIdx >= 0) {
				int code = providerIdx;
				int providerId = -1;
				for (int i = 0; i < providers.length; i++) {
					if (Integer.parseInt(providers[i][2]) == code) {
						providerId = Integer.parseInt(providers[i][providerIdColumn]);
						break;
					}
				}
				enabled = "1".equals(getProviderField(providerId, (short) 0x17));
			}
			ItemScreen.initSoftkeyBar(enabled);
		}
		ItemScreen.setRepaintPending(true);
	}

	/**
	 * Trims before parsing, so " 5 " gives 5. Unparsable text gives the default, but a null string
	 * throws NullPointerException.
	 */
	public static int parseIntOr(String s, int defaultVal) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	/**
	 * Long counterpart of parseIntOr; isAccountBlocked passes Long.MAX_VALUE as the default.
	 */
	private static long parseLongOr(String s, long defaultVal) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	/**
	 * fields[0] holds the provider id, as account slot 0 does.
	 */
	public static Image getProviderIcon(String[] fields, int width) {
		short providerId = (short) Integer.parseInt(fields[0]);
		return createProviderIcon(providerId, width);
	}

	/**
	 * An enabled provider gets a freshly drawn label image 18 pixels high and iconWidth wide,
	 * filled with the thumb colour, with the provider text centred and clipped by
	 * ItemScreen.fitText. Other providers get icon 0x100000. The label comes from getProviderValue
	 * with the current account, so id 27 can show that account's slot 1.
	 */
	public static Image createProviderIcon(short providerId, int iconWidth) {
		if (isProviderEnabled(providerId)) {
			String label = getProviderValue("" + providerId, getCurrentAccountIndex());
			Image img;
			Graphics g = (img = Image.createImage(iconWidth, 18)).getGraphics();
			g.setColor(ItemScreen.colorThumb);
			g.fillRect(0, 0, iconWidth, 18);
			Font f = ItemScreen.defaultFont;
			g.setColor(ItemScreen.colorForeground);
			g.setFont(f);
			String clipped = ItemScreen.fitText(f, label, iconWidth);
			// Anchor 0x11 combines Graphics.HCENTER and Graphics.TOP, so x is the centre; y
			// centres the font height within the 18-pixel strip.
			g.drawString(clipped, iconWidth / 2, (18 - f.getHeight()) / 2, 0x11);
			return img;
		}
		return EmailUtils.getIcon(0x100000);
	}

	/**
	 * Indices 0..10 map to their own layout value; any other index uses 3.
	 */
	public static int getLayoutValue(int index) {
		return (index < 0 || index >= 11) ? EmailUtils.makeIconCode(0x100700, 3) :
			   EmailUtils.makeIconCode(0x100700, index);
	}

	/**
	 * Left-pads with '0' up to width, or keeps the first width characters, and empty input gives
	 * "". Example: width 4 turns "7" into "0007" and "12345" into "1234".
	 */
	public static final String padOrTruncate(boolean unused, char pad, int width, String val) {
		if (EmailUtils.isEmpty(val)) return "";
		if (val.length() >= width) return val.substring(0, width);
		String padding = "";
		for (int i = 0; i < width - val.length(); i++) padding += '0';
		return padding + val;
	}

	public static final Vector toVector(String[] array) {
		if (array == null) return new Vector();
		Vector v = new Vector(array.length);
		for (int i = 0; i < array.length; i++) v.addElement(array[i]);
		return v;
	}

	/**
	 * Null or empty input gives a new empty array, just as toVector gives an empty Vector for
	 * null.
	 */
	public static final String[] toStringArray(Vector v) {
		if (v == null) return new String[0];
		if (v.size() <= 0) return new String[0];
		String[] out = new String[v.size()];
		for (int i = 0; i < v.size(); i++) out[i] = (String) v.elementAt(i);
		return out;
	}

	/**
	 * Computes the MD5 digest of the string and returns it as 32 lowercase hex digits. Each char
	 * is cut to its low 8 bits, so only single-byte text hashes as its usual byte encoding.
	 */
	public static final String md5Hex(String str) {
		byte[] b = new byte[str.length()];
		for (int i = 0; i < str.length(); i++) {
			b[i] = (byte) str.charAt(i);
		}
		long bitLen = b.length << 3;
		// Padding makes the length a multiple of 64, with room for the 0x80 byte and an 8-byte
		// length. Example: 3 bytes pad to 64, and 56 bytes pad to 128.
		int remain = b.length % 64;
		int padLen;
		if (remain < 56) padLen = 64 - remain;
		else padLen = 64 - remain + 64;
		byte[] padded = new byte[b.length + padLen];
		for (int i = 0; i < b.length; i++) padded[i] = b[i];
		padded[b.length] = (byte) 0x80;
		for (int i = padded.length + 1; i < padded.length - 8; i++) padded[i] = 0;
		// The bit length is stored little-endian in the last 8 bytes; for 3 input bytes, the first
		// of those bytes is 24.
		for (int i = 0; i < 8; i++) {
			padded[padded.length - 8 + i] = (byte)(bitLen & 0xFF);
			bitLen >>= 8;
		}

		int a0 = 0x67452301;
		int b0 = 0xefcdab89;
		int c0 = 0x98badcfe;
		int d0 = 0x10325476;
		// Each word assembles 4 bytes little-endian, so the bytes 01 02 03 04 become 0x04030201.
		int[] words = new int[padded.length / 4];
		for (int i = 0; i < padded.length; i += 4) {
			words[i / 4] = (padded[i] & 0xff) + ((padded[i + 1] & 0xff) << 8) +
				((padded[i + 2] & 0xff) << 16) + ((padded[i + 3] & 0xff) << 24);
		}
		// One 64-step MD5 compression per 16-word block
		for (int i = 0; i < words.length / 16; i++) {
			// Each 16-word block starts from the running state, and the saved copies are added
			// back at the end of the block.
			int savA = a0, savB = b0, savC = c0, savD = d0;
			// -- Round 1
			a0 = b0 + rotateLeft(a0 + md5F(b0, c0, d0) + words[0 + i * 16] - 680876936, 7);
			d0 = a0 + rotateLeft(d0 + md5F(a0, b0, c0) + words[1 + i * 16] - 389564586, 12);
			c0 = d0 + rotateLeft(c0 + md5F(d0, a0, b0) + words[2 + i * 16] + 606105819, 17);
			b0 = c0 + rotateLeft(b0 + md5F(c0, d0, a0) + words[3 + i * 16] - 1044525330, 22);
			a0 = b0 + rotateLeft(a0 + md5F(b0, c0, d0) + words[4 + i * 16] - 176418897, 7);
			d0 = a0 + rotateLeft(d0 + md5F(a0, b0, c0) + words[5 + i * 16] + 1200080426, 12);
			c0 = d0 + rotateLeft(c0 + md5F(d0, a0, b0) + words[6 + i * 16] - 1473231341, 17);
			b0 = c0 + rotateLeft(b0 + md5F(c0, d0, a0) + words[7 + i * 16] - 45705983, 22);
			a0 = b0 + rotateLeft(a0 + md5F(b0, c0, d0) + words[8 + i * 16] + 1770035416, 7);
			d0 = a0 + rotateLeft(d0 + md5F(a0, b0, c0) + words[9 + i * 16] - 1958414417, 12);
			c0 = d0 + rotateLeft(c0 + md5F(d0, a0, b0) + words[10 + i * 16] - 42063, 17);
			b0 = c0 + rotateLeft(b0 + md5F(c0, d0, a0) + words[11 + i * 16] - 1990404162, 22);
			a0 = b0 + rotateLeft(a0 + md5F(b0, c0, d0) + words[12 + i * 16] + 1804603682, 7);
			d0 = a0 + rotateLeft(d0 + md5F(a0, b0, c0) + words[13 + i * 16] - 40341101, 12);
			c0 = d0 + rotateLeft(c0 + md5F(d0, a0, b0) + words[14 + i * 16] - 1502002290, 17);
			b0 = c0 + rotateLeft(b0 + md5F(c0, d0, a0) + words[15 + i * 16] + 1236535329, 22);
			// -- Round 2
			a0 = b0 + rotateLeft(a0 + md5G(b0, c0, d0) + words[1 + i * 16] - 165796510, 5);
			d0 = a0 + rotateLeft(d0 + md5G(a0, b0, c0) + words[6 + i * 16] - 1069501632, 9);
			c0 = d0 + rotateLeft(c0 + md5G(d0, a0, b0) + words[11 + i * 16] + 643717713, 14);
			b0 = c0 + rotateLeft(b0 + md5G(c0, d0, a0) + words[0 + i * 16] - 373897302, 20);
			a0 = b0 + rotateLeft(a0 + md5G(b0, c0, d0) + words[5 + i * 16] - 701558691, 5);
			d0 = a0 + rotateLeft(d0 + md5G(a0, b0, c0) + words[10 + i * 16] + 38016083, 9);
			c0 = d0 + rotateLeft(c0 + md5G(d0, a0, b0) + words[15 + i * 16] - 660478335, 14);
			b0 = c0 + rotateLeft(b0 + md5G(c0, d0, a0) + words[4 + i * 16] - 405537848, 20);
			a0 = b0 + rotateLeft(a0 + md5G(b0, c0, d0) + words[9 + i * 16] + 568446438, 5);
			d0 = a0 + rotateLeft(d0 + md5G(a0, b0, c0) + words[14 + i * 16] - 1019803690, 9);
			c0 = d0 + rotateLeft(c0 + md5G(d0, a0, b0) + words[3 + i * 16] - 187363961, 14);
			b0 = c0 + rotateLeft(b0 + md5G(c0, d0, a0) + words[8 + i * 16] + 1163531501, 20);
			a0 = b0 + rotateLeft(a0 + md5G(b0, c0, d0) + words[13 + i * 16] - 1444681467, 5);
			d0 = a0 + rotateLeft(d0 + md5G(a0, b0, c0) + words[2 + i * 16] - 51403784, 9);
			c0 = d0 + rotateLeft(c0 + md5G(d0, a0, b0) + words[7 + i * 16] + 1735328473, 14);
			b0 = c0 + rotateLeft(b0 + md5G(c0, d0, a0) + words[12 + i * 16] - 1926607734, 20);
			// -- Round 3
			a0 = b0 + rotateLeft(a0 + md5H(b0, c0, d0) + words[5 + i * 16] - 378558, 4);
			d0 = a0 + rotateLeft(d0 + md5H(a0, b0, c0) + words[8 + i * 16] - 2022574463, 11);
			c0 = d0 + rotateLeft(c0 + md5H(d0, a0, b0) + words[11 + i * 16] + 1839030562, 16);
			b0 = c0 + rotateLeft(b0 + md5H(c0, d0, a0) + words[14 + i * 16] - 35309556, 23);
			a0 = b0 + rotateLeft(a0 + md5H(b0, c0, d0) + words[1 + i * 16] - 1530992060, 4);
			d0 = a0 + rotateLeft(d0 + md5H(a0, b0, c0) + words[4 + i * 16] + 1272893353, 11);
			c0 = d0 + rotateLeft(c0 + md5H(d0, a0, b0) + words[7 + i * 16] - 155497632, 16);
			b0 = c0 + rotateLeft(b0 + md5H(c0, d0, a0) + words[10 + i * 16] - 1094730640, 23);
			a0 = b0 + rotateLeft(a0 + md5H(b0, c0, d0) + words[13 + i * 16] + 681279174, 4);
			d0 = a0 + rotateLeft(d0 + md5H(a0, b0, c0) + words[0 + i * 16] - 358537222, 11);
			c0 = d0 + rotateLeft(c0 + md5H(d0, a0, b0) + words[3 + i * 16] - 722521979, 16);
			b0 = c0 + rotateLeft(b0 + md5H(c0, d0, a0) + words[6 + i * 16] + 76029189, 23);
			a0 = b0 + rotateLeft(a0 + md5H(b0, c0, d0) + words[9 + i * 16] - 640364487, 4);
			d0 = a0 + rotateLeft(d0 + md5H(a0, b0, c0) + words[12 + i * 16] - 421815835, 11);
			c0 = d0 + rotateLeft(c0 + md5H(d0, a0, b0) + words[15 + i * 16] + 530742520, 16);
			b0 = c0 + rotateLeft(b0 + md5H(c0, d0, a0) + words[2 + i * 16] - 995338651, 23);
			// -- Round 4
			a0 = b0 + rotateLeft(a0 + md5I(b0, c0, d0) + words[0 + i * 16] - 198630844, 6);
			d0 = a0 + rotateLeft(d0 + md5I(a0, b0, c0) + words[7 + i * 16] + 1126891415, 10);
			c0 = d0 + rotateLeft(c0 + md5I(d0, a0, b0) + words[14 + i * 16] - 1416354905, 15);
			b0 = c0 + rotateLeft(b0 + md5I(c0, d0, a0) + words[5 + i * 16] - 57434055, 21);
			a0 = b0 + rotateLeft(a0 + md5I(b0, c0, d0) + words[12 + i * 16] + 1700485571, 6);
			d0 = a0 + rotateLeft(d0 + md5I(a0, b0, c0) + words[3 + i * 16] - 1894986606, 10);
			c0 = d0 + rotateLeft(c0 + md5I(d0, a0, b0) + words[10 + i * 16] - 1051523, 15);
			b0 = c0 + rotateLeft(b0 + md5I(c0, d0, a0) + words[1 + i * 16] - 2054922799, 21);
			a0 = b0 + rotateLeft(a0 + md5I(b0, c0, d0) + words[8 + i * 16] + 1873313359, 6);
			d0 = a0 + rotateLeft(d0 + md5I(a0, b0, c0) + words[15 + i * 16] - 30611744, 10);
			c0 = d0 + rotateLeft(c0 + md5I(d0, a0, b0) + words[6 + i * 16] - 1560198380, 15);
			b0 = c0 + rotateLeft(b0 + md5I(c0, d0, a0) + words[13 + i * 16] + 1309151649, 21);
			a0 = b0 + rotateLeft(a0 + md5I(b0, c0, d0) + words[4 + i * 16] - 145523070, 6);
			d0 = a0 + rotateLeft(d0 + md5I(a0, b0, c0) + words[11 + i * 16] - 1120210379, 10);
			c0 = d0 + rotateLeft(c0 + md5I(d0, a0, b0) + words[2 + i * 16] + 718787259, 15);
			b0 = c0 + rotateLeft(b0 + md5I(c0, d0, a0) + words[9 + i * 16] - 343485551, 21);
			a0 += savA; b0 += savB; c0 += savC; d0 += savD;
		}
		// toHex emits each state word with its lowest byte first, joining a, b, c and d into one
		// 32-digit string.
		return toHex(a0) + toHex(b0) + toHex(c0) + toHex(d0);
	}

	private static int rotateLeft(int v, int s) {
		return (v << s) | (v >>> (32 - s));
	}

	/**
	 * Writes the low byte first as two hex digits, high nibble then low nibble. Example:
	 * 0x12345678 gives "78563412".
	 */
	private static String toHex(int val) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			sb.append(Integer.toString((val >> 4) & 0xf, 16));
			sb.append(Integer.toString(val & 0xf, 16));
			val >>= 8;
		}
		return sb.toString();
	}

	private static int md5F(int x, int y, int z) { return x & y | (~x) & z; }
	private static int md5G(int x, int y, int z) { return x & z | y & (~z); }
	private static int md5H(int x, int y, int z) { return x ^ y ^ z; }
	private static int md5I(int x, int y, int z) { return y ^ (x | (~z)); }

	/**
	 * Rebuilt by initDateNames whenever a date is formatted, so the names follow the current
	 * resources.
	 */
	private static String[] monthNames = null;
	private static String[] dayNames = null;

	/**
	 * The month array is indexed by Calendar.MONTH (0 first), and the day array by
	 * Calendar.DAY_OF_WEEK minus 1.
	 */
	private static void initDateNames() {
		monthNames = new String[] {
			ResourceManager.getMessage(0xCF),
			ResourceManager.getMessage(0xD0),
			ResourceManager.getMessage(0xD1),
			ResourceManager.getMessage(0xD2),
			ResourceManager.getMessage(0xD3),
			ResourceManager.getMessage(0xD4),
			ResourceManager.getMessage(0xD5),
			ResourceManager.getMessage(0xD6),
			ResourceManager.getMessage(0xD7),
			ResourceManager.getMessage(0xCC),
			ResourceManager.getMessage(0xCD),
			ResourceManager.getMessage(0xCE),
		};
		dayNames = new String[] {
			ResourceManager.getMessage(0xC6),
			ResourceManager.getMessage(0xC0),
			ResourceManager.getMessage(0xC1),
			ResourceManager.getMessage(0xC2),
			ResourceManager.getMessage(0xC3),
			ResourceManager.getMessage(0xC4),
			ResourceManager.getMessage(0xC5),
		};
	}

	/**
	 * Parses "zone, month, day, year, hour, minute" with ", " separators into epoch milliseconds
	 * as a string. The result is shifted by the local offset minus the given offset, so the wall
	 * time is read in the given zone. Any parse error returns "0", which formatDateTemplate shows
	 * as its empty label.
	 */
	public static String parseTimestamp(String dateStr) {
		try {
			String date = dateStr;
			Calendar cal = Calendar.getInstance();
			int plusIdx = date.indexOf(", ");
			String tzStr = date.substring(0, plusIdx);
			date = date.substring(plusIdx + 2);
			// The zone is read by position: char 0 is the sign, char 1 '1' adds ten hours, char 2
			// is the hour digit, and char 3 '3' adds thirty minutes. Example: "+0530" gives
			// 18000000 + 1800000 = 19800000 ms, and "-1000" gives -36000000.
			int hours = Integer.parseInt(String.valueOf(tzStr.charAt(2))) * 3600000;
			int tzOffset = hours + (tzStr.charAt(1) == '1' ? 36000000 : 0) +
				(tzStr.charAt(3) == '3' ? 1800000 : 0);
			if (tzStr.charAt(0) == '-') tzOffset = -tzOffset;

			Calendar localCal;
			(localCal = Calendar.getInstance()).setTime(new Date(System.currentTimeMillis()));
			// The local offset is computed for the current moment (era argument 1, with today's
			// year, month, day, weekday and milliseconds of the day), not for the parsed date.
			int localOffset = localCal.getTimeZone().getOffset(1, localCal.get(1), localCal.get(2),
				localCal.get(5), localCal.get(7),
				localCal.get(11) * 3600000 + localCal.get(12) * 60000 +
				localCal.get(13) * 1000 + localCal.get(14));
			// Example: a "+0100" time read on a device at +02:00 gives 7200000 - 3600000 =
			// 3600000, added to the calendar's local reading.
			int offsetDiff = localOffset - tzOffset;

			int commaPos = date.indexOf(", ");
			// The month is 1-based in the text and converted to Calendar's 0-based month.
			cal.set(2, Integer.parseInt(date.substring(0, commaPos)) - 1);
			date = date.substring(commaPos + 2);
			commaPos = date.indexOf(", ");
			cal.set(5, Integer.parseInt(date.substring(0, commaPos)));
			date = date.substring(commaPos + 2);
			commaPos = date.indexOf(", ");
			cal.set(1, Integer.parseInt(date.substring(0, commaPos)));
			date = date.substring(commaPos + 2);
			commaPos = date.indexOf(", ");
			cal.set(11, Integer.parseInt(date.substring(0, commaPos)));
			cal.set(12, Integer.parseInt(date.substring(commaPos + 2)));
			long t = cal.getTime().getTime();
			return Long.toString(t + offsetDiff);
		} catch (Exception e) {
			return "0";
		}
	}

	/**
	 * Same as formatDateTemplate with the week template turned off.
	 */
	public static final String formatDate(String rawDate, String emptyLabel, boolean useTimeFmt) {
		return formatDateTemplate(rawDate, emptyLabel, useTimeFmt, false);
	}

	/**
	 * "0" or a non-numeric string returns emptyLabel. Otherwise a template message is chosen: for
	 * another calendar day, 0xc7 with useTimeFmt, 0xca with weekFmt and 0xc9 otherwise; for today,
	 * 0xc8 with useTimeFmt and 0xcb otherwise. Tokens such as <MM>, <dd>, <HH>, <hh> and <mm> are
	 * then replaced, each at its first occurrence only. The variable today holds the message time,
	 * and now holds the current time.
	 */
	public static final String formatDateTemplate(String rawDate, String emptyLabel,
		boolean useTimeFmt, boolean weekFmt) {
		if (rawDate.equals("0")) return emptyLabel;
		Calendar now = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		now.setTime(new Date(System.currentTimeMillis()));

		long ts;
		try {
			ts = Long.parseLong(rawDate);
			today.setTime(new Date(ts));
		} catch (NumberFormatException e) {
			return emptyLabel;
		}

		// The same-day test compares year, month and day of month only, so a time from late
		// yesterday counts as another day.
		if (today.get(1) != now.get(1) || today.get(2) != now.get(2) ||
			today.get(5) != now.get(5)) {
			if (useTimeFmt) rawDate = ResourceManager.getMessage(0xc7);
			else if (weekFmt) rawDate = ResourceManager.getMessage(0xca);
			else rawDate = ResourceManager.getMessage(0xc9);
		} else if (useTimeFmt) {
			rawDate = ResourceManager.getMessage(0xc8);
		} else {
			rawDate = ResourceManager.getMessage(0xcb);
		}

		// Month and day names are reloaded before substitution.
		initDateNames();
		int idx;
		// <MMM> - month name
		if ((idx = rawDate.indexOf("<MMM>")) >= 0)
			rawDate = rawDate.substring(0, idx) + monthNames[today.get(2)] + rawDate.substring(idx + 5);
		// <MM> - month number 01-12
		if ((idx = rawDate.indexOf("<MM>")) >= 0)
			rawDate = rawDate.substring(0, idx) +
				(today.get(2) + 1 < 10 ? "0" + String.valueOf(today.get(2) + 1) : String.valueOf(today.get(2) + 1)) +
				rawDate.substring(idx + 4);
		// <M> - month
		if ((idx = rawDate.indexOf("<M>")) >= 0)
			rawDate = rawDate.substring(0, idx) + String.valueOf(today.get(2) + 1) + rawDate.substring(idx + 3);
		// <dd> - day padded
		if ((idx = rawDate.indexOf("<dd>")) >= 0)
			rawDate = rawDate.substring(0, idx) +
				(today.get(5) < 10 ? "0" + String.valueOf(today.get(5)) : String.valueOf(today.get(5))) +
				rawDate.substring(idx + 4);
		// <d> - day
		if ((idx = rawDate.indexOf("<d>")) >= 0)
			rawDate = rawDate.substring(0, idx) + today.get(5) + rawDate.substring(idx + 3);
		// <yyyy> - year
		if ((idx = rawDate.indexOf("<yyyy>")) >= 0)
			rawDate = rawDate.substring(0, idx) + today.get(1) + rawDate.substring(idx + 6);
		// <yy> - year
		if ((idx = rawDate.indexOf("<yy>")) >= 0)
			rawDate = rawDate.substring(0, idx) + String.valueOf(today.get(1)).substring(2) + rawDate.substring(idx + 4);
		// <EEE> - day name
		if ((idx = rawDate.indexOf("<EEE>")) >= 0)
			rawDate = rawDate.substring(0, idx) + dayNames[today.get(7) - 1] + rawDate.substring(idx + 5);
		// <H> - 24-hour
		if ((idx = rawDate.indexOf("<HH>")) >= 0)
			rawDate = rawDate.substring(0, idx) +
				(today.get(11) < 10 ? "0" + String.valueOf(today.get(11)) : String.valueOf(today.get(11))) +
				rawDate.substring(idx + 4);
		if ((idx = rawDate.indexOf("<H>")) >= 0)
			rawDate = rawDate.substring(0, idx) + today.get(11) + rawDate.substring(idx + 3);
		// <hh> - 12-hour padded
		if ((idx = rawDate.indexOf("<hh>")) >= 0) {
			// Calendar.HOUR runs 0..11, so 0 prints as "12". Example: 3 PM gives "03" for <hh> and
			// "3" for <h>.
			String h12 = today.get(10) == 0 ? "12" :
				(today.get(10) < 10 ? "0" + String.valueOf(today.get(10)) : String.valueOf(today.get(10)));
			rawDate = rawDate.substring(0, idx) + h12 + rawDate.substring(idx + 4);
		}
		// <h> - 12-hour
		if ((idx = rawDate.indexOf("<h>")) >= 0) {
			String h12 = today.get(10) == 0 ? "12" : String.valueOf(today.get(10));
			rawDate = rawDate.substring(0, idx) + h12 + rawDate.substring(idx + 3);
		}
		// <mm> - minute
		if ((idx = rawDate.indexOf("<mm>")) >= 0)
			rawDate = rawDate.substring(0, idx) +
				(today.get(12) < 10 ? "0" + String.valueOf(today.get(12)) : String.valueOf(today.get(12))) +
				rawDate.substring(idx + 4);
		// <a> - AM/PM
		if ((idx = rawDate.indexOf("<a>")) >= 0)
			rawDate = rawDate.substring(0, idx) +
				(today.get(9) == today.get(0) ? ResourceManager.getMessage(191) :
				ResourceManager.getMessage(216)) +
				rawDate.substring(idx + 3);
		return rawDate;
	}

	/**
	 * Builds "month day, hh:mm:ss AM|PM zone" from the current time. It uses Calendar.HOUR, so
	 * twelve o'clock prints as "00".
	 */
	public static final String getCurrentDateString() {
		long now = System.currentTimeMillis();
		Date d = new Date(now);
		initDateNames();
		Calendar c;
		c = Calendar.getInstance();
		c.setTime(d);
		StringBuffer sb = new StringBuffer(monthNames[c.get(2)] + " " + c.get(5) + ", ");
		int hour = c.get(10);
		if (hour < 10) sb.append('0');
		sb.append(hour);
		sb.append(':');
		int min = c.get(12);
		if (min < 10) sb.append('0');
		sb.append(min);
		sb.append(':');
		int sec = c.get(13);
		if (sec < 10) sb.append('0');
		sb.append(sec);
		sb.append(c.get(9) == 0 ? " AM " : " PM ");
		sb.append(c.getTimeZone().getID());
		return sb.toString();
	}

	/**
	 * Blocked when slot 18 holds something other than "" or "0" and slot 16, read as milliseconds,
	 * is later than now. An unparsable slot 16 counts as far in the future. addAccount starts slot
	 * 18 at "0", so new accounts are not blocked.
	 */
	public static final boolean isAccountBlocked(int idx) {
		if (!isValidIndex(idx)) return false;
		String[] acct = (String[]) accounts.elementAt(idx);
		return !EmailUtils.isEmpty(acct[18]) && !acct[18].equals("0") &&
			   parseLongOr(acct[16], Long.MAX_VALUE) > System.currentTimeMillis();
	}

	// ---- Listener registration ----
	public static void addListener(TextListener listener) {
		// Adds a listener once; duplicates are ignored.
		if (listeners == null) listeners = new Vector();
		if (listeners.indexOf(listener) == -1) listeners.addElement(listener);
	}
	/**
	 * Removes every occurrence of the listener.
	 */
	public static void removeListener(TextListener listener) {
		if (listeners != null) {
			while (listeners.indexOf(listener) != -1) {
				listeners.removeElement(listener);
			}
		}
	}
	public static boolean hasListener(TextListener listener) {
		return listener != null && listeners != null && listeners.contains(listener);
	}

	public static short getFirstProviderId() { return firstProviderId; }
	/**
	 * Bounds-checked lookup into domainSuffixes.
	 */
	public static String getDomainSuffix(int idx) {
		return (idx < 0 || idx >= domainSuffixes.length) ? "" : domainSuffixes[idx];
	}
	/**
	 * Returns the provider id in the current account's slot 0, or savedProviderIndex when there
	 * are no accounts.
	 */
	public static int getSavedProviderIndexOrDefault() {
		int idx = getCurrentAccountIndex();
		return (idx < 0) ? savedProviderIndex : Integer.parseInt(getAccountField(idx, 0));
	}
	public static void setSavedProviderIndex(int idx) { savedProviderIndex = idx; }
	/**
	 * Defaults to 300 and caps the value at 300, so provider column 12 can only lower it. Example:
	 * column 12 "64" gives 64, "600" gives 300, and an empty column or a null record keeps 300.
	 */
	public static int getCheckIntervalSeconds(String[] acct) {
		int interval = 300;
		if (acct != null) {
			String val = getProviderField(Integer.parseInt(acct[0]), (short) 12);
			if (val.length() > 0) interval = Integer.parseInt(val);
			if (interval > 300) interval = 300;
		}
		return interval;
	}

	/**
	 * Returns false when the settings string from ResourceManager is empty. Features 1 and 0x1A
	 * pass when flag is false or the current account's slot 17 is empty; otherwise they fall
	 * through to the mask. Features 7, 8, 0x19, 0x1B, 0x1C, 0x1D and 0x1F are refused. In the
	 * slot-5 mask a clear bit means enabled; for example, slot 5 = 6 (binary 110) disables feature
	 * 2 and enables feature 3.
	 */
	public static final boolean isFeatureEnabled(int feature, boolean flag) {
		String mask = ResourceManager.getStringFromTable(ResourceManager.settingKeyIds);
		if (EmailUtils.isEmpty(mask)) return false;
		boolean isReplyType = 1 == feature || 0x1A == feature;
		boolean isServerSide = 7 == feature || 0x19 == feature || 0x1B == feature || 8 == feature || 0x1F == feature
			|| 0x1C == feature || 0x1D == feature;
		if (isReplyType) {
			if (!flag) return true;
			String val = getAccountField(getCurrentAccountIndex(), 17);
			if (EmailUtils.isEmpty(val)) return true;
		} else if (isServerSide) {
			return false;
		}
		int enabled = getGlobalInt(((short) 5));
		return (enabled >> feature & 1) == 0;
	}

	/** Clears (on) or sets (off) the feature's bit in the inverted mask of global slot 5. */
	public static void setEnabled(int feature, boolean on) {
		// Example: mask 0 with setEnabled(4, false) stores 16, and setEnabled(4, true) then stores
		// 0 again. The change is saved at once.
		int mask = getGlobalInt(((short) 5));
		setGlobalInt(((short) 5), on ? mask & ~(1 << feature) : mask | 1 << feature);
		saveIfDirty();
	}

	/** Clears the feature's bit in global slot 11. */
	public static void reset(int feature) {
		// Example: reset(3) on a slot 11 of 12 (binary 1100) stores 4.
		setFeatureBit(feature, 0, false);
	}

	/** True when a stored account uses the brand (account field 3). */
	public static boolean isConfigured(int brand, boolean unused) {
		// Slot 3 holds the provider's column 2 code, as written by addAccount and refreshAccounts,
		// so brand is matched against that code.
		for (int i = 0; i < accounts.size(); i++) {
			if (Integer.toString(brand).equals(getAccountField(i, 3))) return true;
		}
		return false;
	}

	/**
	 * Bits 32 and above are ignored, and the new value is saved at once. Example: slot 11 = 1 with
	 * bit 2 set gives 5.
	 */
	public static void setFeatureBit(int bit, int unused, boolean set) {
		if (bit >= 0x20) return;
		int current = getGlobalInt(((short) 11));
		int newVal = set ? current | 1 << bit : current & ~(1 << bit);
		setGlobalInt(((short) 11), newVal);
		saveIfDirty();
	}

	/**
	 * There is no range check here; Java masks an int shift count to five bits, so bit 33 tests
	 * bit 1.
	 */
	public static boolean isFeatureBitSet(int bit, int unused) {
		int val = getGlobalInt(((short) 11));
		return (val & 1 << bit) != 0;
	}

	/**
	 * The first argument is an account index. sub 0, 1 and 2 write slots 22, 23 and 24 as "1" or
	 * "0" without saving, so call saveAccount afterwards; sub 3 or more is ignored.
	 */
	public static void setProviderSetting(int fieldIdx, int sub, boolean value) {
		if (sub >= 3) return;
		switch (sub) {
			case 0:
				setAccountField(fieldIdx, 22, value ? "1" : "0", false);
				break;
			case 1:
				setAccountField(fieldIdx, 23, value ? "1" : "0", false);
				break;
			case 2:
				setAccountField(fieldIdx, 24, value ? "1" : "0", false);
				break;
		}
	}

	/**
	 * Reads the same three slots; any value other than "0" counts as set. A missing account, or
	 * sub 3 or more, gives false.
	 */
	public static boolean isProviderSetting(int fieldIdx, int sub) {
		boolean result = false;
		String[] acct = getAccount(fieldIdx);
		if (acct != null && sub < 3) {
			switch (sub) {
				case 0: result = acct[22].compareTo("0") != 0; break;
				case 1: result = acct[23].compareTo("0") != 0; break;
				case 2: result = acct[24].compareTo("0") != 0; break;
			}
		}
		return result;
	}
}
