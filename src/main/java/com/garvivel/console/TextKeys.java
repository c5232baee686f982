/*
 * Holds the console's text lookup keys as String constants, one for each message, menu entry,
 * tooltip, link or label the interface works with. Each field pairs a Java name with a dotted key
 * string, and only that string value reaches any lookup, so the value, not the field name, is what
 * must match a stored text entry. The interface declares no methods and keeps no state beyond
 * these constants, so nothing here depends on call order. Group comments sort the fields by screen
 * or feature, but several groups hold keys whose prefix names a different screen, so the key
 * prefix and the heading can disagree.
 */
package com.garvivel.console;

/**
 * Fields declared in an interface are implicitly public, static and final, so the "final static"
 * on each line changes nothing, and a class that implements TextKeys can use the names
 * unqualified. Every value is a compile-time constant, so the compiler copies the string into each
 * class that uses it, and it can also serve as a switch case label. After changing a value,
 * recompile every user, or those classes keep the old key.
 */
public interface TextKeys {

	// general
	final static String savesettings_title = "general.save.settings.title";
	/**
	 * Title and description keys come in pairs that share a prefix and differ only in the last
	 * segment. A caller that wants both texts names both constants; nothing here links one to the
	 * other.
	 */
	final static String savesettings_description = "general.save.settings.description";
	final static String errorsettings_title = "general.error.settings.title";
	final static String errorsettings_description = "general.error.settings.description";
	final static String errorgetting_profiles = "general.error.getting.profiles";
	final static String errorgetting_categories = "general.error.getting.categories";
	/**
	 * Two keys carry the same account-creation explanation for two operating systems. Nothing in
	 * this interface chooses between them by platform, so whichever code shows the text must pick
	 * the right constant.
	 */
	final static String accountcreate_explainswindows = "general.account.create.explains.windows";
	final static String accountcreate_explainsmacos = "general.account.create.explains.macos";
	final static String accountcreate_advice = "general.account.create.advice";
	final static String license_error = "general.license.error";
	final static String error_send = "general.error.send";
	final static String waiting = "general.waiting";
	/**
	 * The field name matches the last segment of its key exactly, so renaming the field without
	 * changing the string leaves the lookup unchanged.
	 */
	final static String demande = "general.demande";
	final static String retry = "general.retry";
	final static String user = "general.user";
	final static String user_toolTip = "general.userToolTip";
	/**
	 * The "default" segment sits in the middle of the key, before userToolTip, rather than at the
	 * end. A search for "userToolTip.default" would therefore miss it, while one for
	 * "default.userToolTip" finds it.
	 */
	final static String user_default_toolTip = "general.default.userToolTip";

	/**
	 * These constants hold the key under which a URL or file name is stored, not the URL itself.
	 * The actual address comes from whatever store the key is looked up in.
	 */
	final static String license_url = "license.url";
	final static String mdp_url = "mdp.url";

	/**
	 * The field name and the key's first segment differ here, so search for the string value, not
	 * the field name, when tracing where this text is defined.
	 */
	final static String productSite_url = "garvivelSite.url";
	final static String help_filename = "help.filename";
	/**
	 * The trailing 1 belongs only to the field name; the key string "help.online.url" has no
	 * digit.
	 */
	final static String help_url1 = "help.online.url";

	final static String menu_tools_windows = "menu.tools.windows";
	final static String menu_item_quit = "menu.item.quit";
	final static String menu_item_about = "menu.item.about";
	final static String menu_item_advanced = "menu.item.advanced";
	final static String menu_item_advanced_short = "menu.item.advanced.short";
	final static String menu_item_uninstall = "menu.item.uninstall";
	final static String menu_help = "menu.help";
	final static String menu_item_help = "menu.item.help";
	/**
	 * The key keeps a hyphen ("filter-test") that the field name drops. String keys match only
	 * when every character agrees, so the hyphen and the letter case must stay exactly as written.
	 */
	final static String menu_item_filtertest = "menu.item.filter-test";

	// NGListFeature
	final static String ngListFeature_description = "NGListFeature.description";

	// console.customlists
	final static String console_customLists = "console.custom-lists";
	/**
	 * The numeric suffixes are labels, not positions: this run goes 0, 1, 2, then 4, so building a
	 * key by counting up from zero would produce "NGListFeature.3", for which no constant is
	 * declared here.
	 */
	final static String ngListFeature_0 = "NGListFeature.0";
	final static String ngListFeature_1 = "NGListFeature.1";
	final static String ngListFeature_2 = "NGListFeature.2";
	final static String ngListFeature_4 = "NGListFeature.4";
	final static String ngListFeature_5 = "NGListFeature.5";
	final static String ngListFeature_6 = "NGListFeature.6";
	final static String ngListFeature_7 = "NGListFeature.7";
	final static String ngListFeature_8 = "NGListFeature.8";

	final static String customList_enabled = "CustomList.enabled";
	final static String customList_disabled = "CustomList.disabled";
	/**
	 * These two keys continue the NGListFeature numbering after the CustomList keys, so the order
	 * of declarations does not follow the numbers.
	 */
	final static String ngListFeature_9 = "NGListFeature.9";
	final static String ngListFeature_10 = "NGListFeature.10";
	final static String customList_cannotAdd = "CustomList.CannotAdd";
	/**
	 * This value starts with lowercase "customList" while its neighbours use "CustomList". Keys
	 * compare case-sensitively, so "customList.duplicate" and "CustomList.duplicate" would be two
	 * different entries.
	 */
	final static String customList_duplicate = "customList.duplicate";

	// NGSerialFeature
	final static String ngSerialFeature_title = "NGSerialFeature.title";

	final static String ngSerialFeature_description = "NGSerialFeature.description";

	/**
	 * Keys under this heading carry the SerialManagerFeature and BrowserController prefixes, so
	 * the group comment names the screen they serve, not the prefix of their keys.
	 */
	final static String serialManagerFeature_0 = "SerialManagerFeature.0";
	final static String browserController_0 = "BrowserController.0";
	final static String browserController_1 = "BrowserController.1";

	final static String browserController_2 = "BrowserController.2";
	final static String browserController_3 = "BrowserController.3";
	final static String browserController_4 = "BrowserController.4";
	final static String browserController_5 = "BrowserController.5";
	final static String browserController_6 = "BrowserController.6";
	final static String browserController_7 = "BrowserController.7";
	final static String browserController_8 = "BrowserController.8";
	final static String browserController_9 = "BrowserController.9";
	final static String browserController_10 = "BrowserController.10";
	final static String browserController_11 = "BrowserController.11";
	final static String browserController_12 = "BrowserController.12";
	final static String browserController_13 = "BrowserController.13";
	final static String browserController_14 = "BrowserController.14";
	final static String browserController_15 = "BrowserController.15";
	final static String console_status_enabled = "console.status.enabled";
	final static String console_status_disabled = "console.status.disabled";
	/**
	 * The key string itself is written in upper case with underscores. It is a plain key value
	 * like the dotted ones, and that exact spelling must be used.
	 */
	final static String controller_disabled_temporarily = "CONTROLLER_DISABLED_TEMPORARILY";

	// browser window
	final static String browserWindow_0 = "BrowserWindow.0";
	final static String browserWindow_1 = "BrowserWindow.1";
	/**
	 * The single-segment key "Diagnostic" is also the prefix of the Diagnostic.Ok, Warning, Failed
	 * and NotPerformed keys further down. Each key is matched as a whole string, so the bare key
	 * and the longer ones are separate entries.
	 */
	final static String Diagnostic = "Diagnostic";
	final static String product_fullname = "product.fullname";
	final static String browserWindow_2 = "BrowserWindow.2";
	final static String product_copyright = "product.copyright";
	final static String browserWindow_5 = "BrowserWindow.5";
	final static String browserWindow_7 = "BrowserWindow.7";
	final static String console_status_unprotect = "console.status.unprotect";
	final static String browserWindow_9 = "BrowserWindow.9";
	final static String browserWindow_10 = "BrowserWindow.10";
	/**
	 * Like the controller key above, this value is all upper case with underscores rather than
	 * dotted. Its field name is lower case, so search by the value.
	 */
	final static String browsing_is_parent = "BROWSING_IS_PARENT";
	final static String noProtectionToEnable = "NoProtectionToEnable";

	final static String console_status_protect = "console.status.protect";
	final static String browserWindow_12 = "BrowserWindow.12";
	final static String browserWindow_13 = "BrowserWindow.13";
	final static String browsing_is_unsecure_temporarily = "BROWSING_IS_UNSECURE_TEMPORARILY";
	final static String browserWindow_14 = "BrowserWindow.14";
	final static String browserWindow_15 = "BrowserWindow.15";
	final static String browserWindow_16 = "BrowserWindow.16";

	// NGAdvancedFeature
	final static String ngAdvancedFeature_description = "NGAdvancedFeature.description";
	final static String ngAdvancedFeature_title = "NGAdvancedFeature.title";

	final static String ngAdvancedFeature_0 = "NGAdvancedFeature.0";

	final static String ngAdvancedFeature_1 = "NGAdvancedFeature.1";
	final static String ngAdvancedFeature_2 = "NGAdvancedFeature.2";
	/**
	 * A single-segment key sits among the numbered NGAdvancedFeature keys. Its place in the list
	 * carries no meaning for the lookup.
	 */
	final static String securityPanel = "SecurityPanel";
	final static String ngAdvancedFeature_3 = "NGAdvancedFeature.3";
	final static String password_change_explain = "Password.change.explain";
	final static String ngAdvancedFeature_4 = "NGAdvancedFeature.4";
	final static String ngAdvancedFeature_5 = "NGAdvancedFeature.5";
	final static String ngAdvancedFeature_6 = "NGAdvancedFeature.6";
	final static String ngAdvancedFeature_7 = "NGAdvancedFeature.7";
	final static String ngAdvancedFeature_8 = "NGAdvancedFeature.8";
	final static String ngAdvancedFeature_9 = "NGAdvancedFeature.9";
	final static String ngAdvancedFeature_10 = "NGAdvancedFeature.10";

	final static String ngAdvancedFeature_11 = "NGAdvancedFeature.11";
	final static String ngAdvancedFeature_12 = "NGAdvancedFeature.12";
	final static String ngAdvancedFeature_13 = "NGAdvancedFeature.13";
	/**
	 * These three keys add ".predefined.N" after "NGAdvancedFeature.13", so they are separate
	 * entries from key 13 itself, numbered 1 to 3.
	 */
	final static String ngAdvancedFeature_13_predefined_1 = "NGAdvancedFeature.13.predefined.1";
	final static String ngAdvancedFeature_13_predefined_2 = "NGAdvancedFeature.13.predefined.2";
	final static String ngAdvancedFeature_13_predefined_3 = "NGAdvancedFeature.13.predefined.3";
	final static String ngAdvancedFeature_14 = "NGAdvancedFeature.14";
	final static String ngAdvancedFeature_15 = "NGAdvancedFeature.15";
	final static String ngAdvancedFeature_16 = "NGAdvancedFeature.16";
	final static String ngAdvancedFeature_17 = "NGAdvancedFeature.17";
	final static String ngAdvancedFeature_18 = "NGAdvancedFeature.18";
	final static String secretQuestion_explain = "SecretQuestion.explain";
	final static String ngAdvancedFeature_19 = "NGAdvancedFeature.19";
	final static String ngAdvancedFeature_20 = "NGAdvancedFeature.20";
	final static String ngAdvancedFeature_21 = "NGAdvancedFeature.21";
	final static String ngAdvancedFeature_22 = "NGAdvancedFeature.22";
	final static String ngAdvancedFeature_23 = "NGAdvancedFeature.23";
	final static String ngAdvancedFeature_24 = "NGAdvancedFeature.24";
	final static String ngAdvancedFeature_25 = "NGAdvancedFeature.25";
	final static String ngAdvancedFeature_26 = "NGAdvancedFeature.26";
	final static String ngAdvancedFeature_27 = "NGAdvancedFeature.27";
	/**
	 * The numbering jumps from 27 to 29 and later skips further values, so, as in the other
	 * groups, each suffix is a fixed label, not an index.
	 */
	final static String ngAdvancedFeature_29 = "NGAdvancedFeature.29";
	final static String ngAdvancedFeature_30 = "NGAdvancedFeature.30";
	/**
	 * Enabled and disabled states each have a short key and a ".description" key. They are
	 * declared in the order enabled, enabled description, disabled description, disabled, so do
	 * not rely on neighbouring lines to pair them.
	 */
	final static String console_protection_enabled = "console.protection.enabled";
	final static String console_protection_enabled_description = "console.protection.enabled.description";
	final static String console_protection_disabled_description = "console.protection.disabled.description";
	final static String console_protection_disabled = "console.protection.disabled";
	final static String ngAdvancedFeature_33 = "NGAdvancedFeature.33";
	final static String ngAdvancedFeature_34 = "NGAdvancedFeature.34";
	final static String ngAdvancedFeature_35 = "NGAdvancedFeature.35";
	final static String ngAdvancedFeature_37 = "NGAdvancedFeature.37";
	final static String ngAdvancedFeature_38 = "NGAdvancedFeature.38";
	final static String ngAdvancedFeature_39 = "NGAdvancedFeature.39";

	// console.protection
	final static String console_protection = "console.protection";

	/**
	 * This NGAdvancedFeature key is listed under the console.protection heading; its prefix, not
	 * the heading, is what the lookup uses.
	 */
	final static String ngAdvancedFeature_41 = "NGAdvancedFeature.41";

	// console.configuration
	final static String console_configuration = "console.configuration";

	final static String configuration_explain = "Configuration.explain";
	final static String configuration_local = "Configuration.local";
	final static String configuration_remote = "Configuration.remote";
	/**
	 * The last segment is spelled "conform", and the lookup needs exactly that spelling.
	 */
	final static String configuration_delete_conform = "Configuration.delete.conform";
	final static String configuration_save_overwrite = "Configuration.save.overwrite";
	final static String console_configuration_load = "console.configuration.load";
	final static String console_configuration_save = "console.configuration.save";
	final static String configuration_save_tip = "Configuration.save.tip";
	final static String configuration_reset = "Configuration.reset";
	final static String configuration_reset_tip = "Configuration.reset.tip";
	final static String configuration_load_warning = "Configuration.load.warning";

	final static String configuration_delete = "Configuration.delete";

	// NGKillerFeature
	final static String ngKillerFeature_title = "NGKillerFeature.title";
	final static String ngKillerFeature_description = "NGKillerFeature.description";
	final static String ngKillerFeature_0 = "NGKillerFeature.0";
	final static String ngKillerFeature_time_explanation = "NGKillerFeature.time.explanation";
	final static String ngKillerFeature_application = "NGKillerFeature.application";
	final static String ngKillerFeature_application_time = "NGKillerFeature.application.time";
	final static String ngKillerFeature_time_tip = "NGKillerFeature.time.tip";
	/**
	 * This constant holds the same string as ngKillerFeature_time_tip on the line above, so both
	 * fields resolve to one text entry. Changing either value makes them refer to different
	 * entries.
	 */
	final static String ngKillerFeature_time_tip_alt = "NGKillerFeature.time.tip";
	final static String ngKillerFeature_time_hint = "NGKillerFeature.time.hint";
	final static String ngKillerFeature_2 = "NGKillerFeature.2";
	final static String ngKillerFeature_3 = "NGKillerFeature.3";
	final static String ngKillerFeature_4 = "NGKillerFeature.4";
	final static String ngKillerFeature_5 = "NGKillerFeature.5";
	final static String ngKillerFeature_6 = "NGKillerFeature.6";
	final static String ngKillerFeature_7 = "NGKillerFeature.7";
	final static String ngKillerFeature_8 = "NGKillerFeature.8";
	/**
	 * Letter suffixes 9a and 9b stand in place of a plain 9, so "NGKillerFeature.9" alone has no
	 * constant here.
	 */
	final static String ngKillerFeature_9a = "NGKillerFeature.9a";
	final static String ngKillerFeature_9b = "NGKillerFeature.9b";
	final static String ngKillerFeature_10 = "NGKillerFeature.10";
	final static String ngKillerFeature_11 = "NGKillerFeature.11";
	final static String ngKillerFeature_12 = "NGKillerFeature.12";
	final static String ngKillerFeature_13 = "NGKillerFeature.13";
	final static String ngKillerFeature_14 = "NGKillerFeature.14";

	// NGBlockDownFeature
	final static String ngBlockDownFeature_title = "NGBlockDownFeature.title";

	final static String ngBlockDownFeature_description = "NGBlockDownFeature.description";

	/**
	 * Download blocking and app blocking each get a separate enabled and disabled key rather than
	 * sharing one pair.
	 */
	final static String download_blocking_enabled = "DownloadBlocking.enabled";
	final static String download_blocking_disabled = "DownloadBlocking.disabled";

	final static String appBlocking_enabled = "AppBlocking.enabled";
	final static String appBlocking_disabled = "AppBlocking.disabled";
	final static String ngBlockDownFeature_0 = "NGBlockDownFeature.0";
	final static String ngBlockDownFeature_1 = "NGBlockDownFeature.1";
	final static String ngBlockDownFeature_2 = "NGBlockDownFeature.2";
	final static String ngBlockDownFeature_3 = "NGBlockDownFeature.3";

	final static String ngBlockDownFeature_4 = "NGBlockDownFeature.4";
	final static String ngBlockDownFeature_5 = "NGBlockDownFeature.5";

	// console.filtering

	final static String console_filtering = "console.filtering";

	// NGProfileFeature description

	final static String ngProfileFeature_description = "NGProfileFeature.description";
	final static String ngProfileFeature_nofilter = "NGProfileFeature.nofilter";
	final static String ngProfileFeature_nofilter_description = "NGProfileFeature.nofilter.description";
	final static String ngProfileFeature_teenager = "NGProfileFeature.teenager";
	final static String ngProfileFeature_dynamic = "NGProfileFeature.dynamic";
	final static String ngProfileFeature_dynamic_description = "NGProfileFeature.dynamic.description";
	final static String ngProfileFeature_intermediate = "NGProfileFeature.intermediate";
	final static String ngProfileFeature_strict = "NGProfileFeature.strict";
	final static String ngProfileFeature_strict_description = "NGProfileFeature.strict.description";
	final static String ngProfileFeature_children = "NGProfileFeature.children";
	/**
	 * The field names say brand and partner, but the key strings end in other words, so these
	 * entries can only be found by their string values.
	 */
	final static String ngProfileFeature_brand = "NGProfileFeature.garvivel";
	final static String ngProfileFeature_brand_description = "NGProfileFeature.garvivel.description";
	final static String ngProfileFeature_partner = "NGProfileFeature.topnet";

	final static String ngProfileFeature_0 = "NGProfileFeature.0";
	final static String ngProfileFeature_2 = "NGProfileFeature.2";
	final static String console_filtering_secure = "console.filtering.secure";
	final static String filtering_secure_filter = "Filtering.secure.filter";
	final static String filtering_secure_notify = "Filtering.secure.notify";
	final static String ngProfileFeature_3 = "NGProfileFeature.3";
	final static String ngProfileFeature_4 = "NGProfileFeature.4";
	final static String ngProfileFeature_5 = "NGProfileFeature.5";
	final static String ngProfileFeature_6 = "NGProfileFeature.6";
	final static String ngProfileFeature_7 = "NGProfileFeature.7";

	// SerialRequestFeature
	final static String serialRequestFeature_0 = "SerialRequestFeature.0";
	final static String serialRequestFeature_1 = "SerialRequestFeature.1";
	final static String serialRequestFeature_2 = "SerialRequestFeature.2";
	final static String serialRequestFeature_3 = "SerialRequestFeature.3";
	final static String serialRequestFeature_4 = "SerialRequestFeature.4";
	final static String serialRequestFeature_5 = "SerialRequestFeature.5";
	final static String serialRequestFeature_6 = "SerialRequestFeature.6";
	final static String serialRequestFeature_7 = "SerialRequestFeature.7";
	final static String serialRequestFeature_8 = "SerialRequestFeature.8";
	final static String serialRequestFeature_9 = "SerialRequestFeature.9";
	final static String serialRequestFeature_10 = "SerialRequestFeature.10";
	final static String serialRequestFeature_11 = "SerialRequestFeature.11";

	// NGLocalConsole window
	final static String ngLocalConsole_1 = "NGLocalConsole.1";

	final static String ngLocalConsole_2 = "NGLocalConsole.2";

	// NGCP config
	final static String ngcpConfig_title = "NGCPGarvivelConfig.title";
	/**
	 * The field prefix ngcpConfig is shorter than the key prefix "NGCPGarvivelConfig", so a search
	 * on the field name will not find the stored text.
	 */
	final static String ngcpConfig_description = "NGCPGarvivelConfig.description";
	final static String ngcpConfig_0 = "NGCPGarvivelConfig.0";
	final static String ngcpConfig_1 = "NGCPGarvivelConfig.1";
	final static String ngcpConfig_2 = "NGCPGarvivelConfig.2";
	final static String ngcpConfig_3 = "NGCPGarvivelConfig.3";
	final static String ngcpConfig_4 = "NGCPGarvivelConfig.4";
	final static String ngcpConfig_5 = "NGCPGarvivelConfig.5";
	final static String ngcpConfig_6 = "NGCPGarvivelConfig.6";
	final static String ngcpConfig_7 = "NGCPGarvivelConfig.7";
	final static String ngcpConfig_8 = "NGCPGarvivelConfig.8";

	/**
	 * The License.status keys are interleaved with the NGRemoteSerial keys, and these fields start
	 * with a capital letter, unlike most others. The values are what count for the lookup.
	 */
	final static String License_status_valid = "License.status.valid";
	final static String ngRemoteSerial_0 = "NGRemoteSerial.0";
	/**
	 * "NGRemoteSerial.0.up" adds a segment after 0, so it is a separate entry from
	 * "NGRemoteSerial.0".
	 */
	final static String ngRemoteSerial_0_up = "NGRemoteSerial.0.up";
	final static String License_status_expired = "License.status.expired";
	final static String ngRemoteSerial_1 = "NGRemoteSerial.1";
	final static String License_status_unregistered = "License.status.unregistered";
	final static String ngRemoteSerial_2 = "NGRemoteSerial.2";
	final static String License_status_invalid = "License.status.invalid";
	final static String ngRemoteSerial_3 = "NGRemoteSerial.3";
	final static String ngRemoteSerial_4 = "NGRemoteSerial.4";
	final static String ngRemoteSerial_5 = "NGRemoteSerial.5";
	final static String ngRemoteSerial_6 = "NGRemoteSerial.6";
	final static String console_license_email = "console.license.email";
	final static String ngRemoteSerial_8 = "NGRemoteSerial.8";
	final static String console_license_serial = "console.license.serial";
	final static String ngRemoteSerial_10 = "NGRemoteSerial.10";
	final static String ngRemoteSerial_11 = "NGRemoteSerial.11";
	final static String ngRemoteSerial_12 = "NGRemoteSerial.12";
	final static String ngRemoteSerial_13 = "NGRemoteSerial.13";
	final static String ngRemoteSerial_14 = "NGRemoteSerial.14";
	final static String ngRemoteSerial_15 = "NGRemoteSerial.15";
	final static String ngRemoteSerial_16 = "NGRemoteSerial.16";
	final static String ngRemoteSerial_17 = "NGRemoteSerial.17";
	final static String console_license_activate = "console.license.activate";
	final static String ngRemoteSerial_19 = "NGRemoteSerial.19";
	final static String ngRemoteSerial_20 = "NGRemoteSerial.20";
	final static String ngRemoteSerial_21 = "NGRemoteSerial.21";
	final static String ngRemoteSerial_22 = "NGRemoteSerial.22";
	final static String ngRemoteSerial_23 = "NGRemoteSerial.23";
	final static String ngRemoteSerial_24 = "NGRemoteSerial.24";

	/**
	 * The value ends in "Renew" with a capital R, and with case-sensitive matching that exact form
	 * must be used.
	 */
	final static String License_renew = "License.Renew";
	final static String ngRemoteSerial_25 = "NGRemoteSerial.25";
	final static String ngRemoteSerial_26 = "NGRemoteSerial.26";
	final static String ngConnectPanel_0 = "NGConnectPanel.0";
	final static String ngConnectPanel_1 = "NGConnectPanel.1";
	final static String ngConnectPanel_2 = "NGConnectPanel.2";
	final static String ngConnectPanel_3 = "NGConnectPanel.3";
	final static String ngConnectPanel_4 = "NGConnectPanel.4";
	final static String ngConnectPanel_5 = "NGConnectPanel.5";
	final static String ngConnectPanel_6 = "NGConnectPanel.6";

	// NGTimeFeature

	final static String console_time = "console.time";

	/**
	 * The "_slot" ending belongs only to the field name; the key is plain
	 * "NGTimeFeature.description".
	 */
	final static String ngTimeFeature_description_slot = "NGTimeFeature.description";
	final static String console_timeSlots_enable = "console.time.slots.enable";

	final static String time_enabled = "Time.enabled";
	final static String time_disabled = "Time.disabled";

	/**
	 * The suffixes 0 and 1 map to words in the key: timeSlots_0 is "TimeSlots.allowed" and
	 * timeSlots_1 is "TimeSlots.blocked". Code that picks a key by a 0 or 1 flag therefore gets
	 * allowed for 0 and blocked for 1.
	 */
	final static String timeSlots_0 = "TimeSlots.allowed";
	final static String timeSlots_1 = "TimeSlots.blocked";

	/**
	 * "TimeSlots" is also the prefix of the two keys just above, and "TimeQuota" below is the
	 * prefix of the quota keys. The bare keys are separate entries from the longer ones.
	 */
	final static String timeSlots = "TimeSlots";

	final static String timeQuota = "TimeQuota";
	final static String timeQuota_none = "TimeQuota.None";
	final static String timeQuota_minutes = "TimeQuota.Minutes";
	final static String timeQuota_hours = "TimeQuota.Hours";
	final static String timeQuota_invalid = "TimeQuota.Invalid";
	/**
	 * Two invalid-input keys exist for the quota: a general one and one ending in ".duration".
	 */
	final static String timeQuota_invalid_duration = "TimeQuota.Invalid.duration";
	final static String timeQuota_edit_hint = "TimeQuota.edit.hint";
	/**
	 * Separate hints exist for a quota that is unset and one that is set, so the caller must
	 * choose one based on the quota state.
	 */
	final static String timeQuota_render_unset_hint = "TimeQuota.render.unset.hint";
	final static String timeQuota_render_set_hint = "TimeQuota.render.set.hint";
	final static String console_timeQuota_enable = "console.time.quota.enable";
	final static String ngTimeFeature_2 = "NGTimeFeature.2";
	final static String ngTimeFeature_3 = "NGTimeFeature.3";
	/**
	 * Two variants of key 4 are marked ".old" and ".new"; neither one replaces the other here, and
	 * both remain valid keys.
	 */
	final static String ngTimeFeature_4_old = "NGTimeFeature.4.old";
	final static String ngTimeFeature_4_new = "NGTimeFeature.4.new";
	final static String ngTimeFeature_5 = "NGTimeFeature.5";
	final static String ngTimeFeature_text_0 = "NGTimeFeature.text.0";
	final static String ngTimeFeature_text_1 = "NGTimeFeature.text.1";

	// NGRemoteConsole
	final static String ngRemoteConsole_0 = "NGRemoteConsole.0";
	final static String ngRemoteConsole_1 = "NGRemoteConsole.1";
	final static String ngRemoteConsole_2 = "NGRemoteConsole.2";
	final static String ngRemoteConsole_3 = "NGRemoteConsole.3";
	final static String ngRemoteConsole_4 = "NGRemoteConsole.4";
	final static String ngRemoteConsole_5 = "NGRemoteConsole.5";

	final static String ngRemoteConsole_7 = "NGRemoteConsole.7";
	final static String ngRemoteConsole_8 = "NGRemoteConsole.8";
	final static String ngRemoteConsole_10 = "NGRemoteConsole.10";
	final static String ngRemoteConsole_11 = "NGRemoteConsole.11";

	// NGLoginWindow
	final static String ngLoginWindow_0 = "NGLoginWindow.0";
	final static String ngLoginWindow_1 = "NGLoginWindow.1";
	final static String ngLoginWindow_2 = "NGLoginWindow.2";

	// NGSecurityManager
	final static String ngSecurityManager_0 = "NGSecurityManager.0";
	final static String ngSecurityManager_1 = "NGSecurityManager.1";

	final static String ngSecurityManager_2 = "NGSecurityManager.2";
	final static String ngSecurityManager_3 = "NGSecurityManager.3";
	final static String ngSecurityManager_4 = "NGSecurityManager.4";
	final static String ngSecurityManager_5 = "NGSecurityManager.5";

	// NGSecurityWindow
	final static String ngSecurityWindow_title = "NGSecurityWindow.title";

	final static String ngSecurityWindow_0 = "NGSecurityWindow.0";

	/**
	 * Configuration save, load and delete keys sit under the NGSecurityWindow heading, between
	 * that window's own numbered keys.
	 */
	final static String configuration_save_enterName = "Configuration.save.enterName";
	final static String configuration_save_success = "Configuration.save.success";
	final static String configuration_load_success = "Configuration.load.success";
	final static String configuration_delete_success = "Configuration.delete.success";

	final static String ngSecurityWindow_1 = "NGSecurityWindow.1";
	final static String configuration_save_desc = "Configuration.save.desc";
	final static String configuration_name = "Configuration.name";
	final static String configuration_name_invalid = "Configuration.name.invalid";
	final static String configuration_name_allowed_chars = "Configuration.name.allowed.chars";
	final static String ngSecurityWindow_2 = "NGSecurityWindow.2";

	// NGQuestionWindow
	final static String ngQuestionWindow_title = "NGQuestionWindow.title";
	final static String ngQuestionWindow_0 = "NGQuestionWindow.0";
	final static String ngQuestionWindow_1 = "NGQuestionWindow.1";

	// NGAdminWindow
	final static String ngAdminWindow_title = "NGAdminWindow.title";
	/**
	 * NGConsole, NGConsoleError and NGDocument keys are grouped under the NGAdminWindow heading,
	 * though their prefixes name other classes.
	 */
	final static String ngConsole_0 = "NGConsole.0";
	final static String ngConsole_6 = "NGConsole.6";
	final static String ngConsoleError_0 = "NGConsoleError.0";
	final static String ngDocument_0 = "NGDocument.0";
	final static String ngDocument_1 = "NGDocument.1";
	final static String ngDocument_2 = "NGDocument.2";
	final static String ngDocument_3 = "NGDocument.3";
	final static String ngDocument_4 = "NGDocument.4";
	final static String ngDocument_5 = "NGDocument.5";
	final static String ngDocument_6 = "NGDocument.6";
	final static String ngDocument_7 = "NGDocument.7";
	final static String ngDocument_8 = "NGDocument.8";

	final static String FamilyConsole_0 = "FamilyConsole.0";
	final static String FamilyConsole_1 = "FamilyConsole.1";

	// Report
	final static String ReportPanel_0 = "ReportPanel.0";
	final static String ReportPanel_1 = "ReportPanel.1";

	final static String ReportPanel_2 = "ReportPanel.2";
	final static String ReportPanel_3 = "ReportPanel.3";
	final static String ReportPanel_4 = "ReportPanel.4";
	/**
	 * The field name has no underscore, but the key is "ReportPanel.Total", with a dot before a
	 * word rather than a number.
	 */
	final static String ReportPanelTotal = "ReportPanel.Total";

	final static String ReportPanel_5 = "ReportPanel.5";

	final static String ReportPanel_6 = "ReportPanel.6";

	final static String ReportPanel_7 = "ReportPanel.7";
	final static String ReportPanel_8 = "ReportPanel.8";
	final static String ReportPanel_9 = "ReportPanel.9";
	final static String ReportPanel_10 = "ReportPanel.10";

	final static String ReportPanel_11 = "ReportPanel.11";

	final static String ReportPanel_12 = "ReportPanel.12";

	final static String ReportPanel_13 = "ReportPanel.13";

	final static String ReportPanel_14 = "ReportPanel.14";
	final static String ReportPanel_15 = "ReportPanel.15";
	final static String ReportPanel_16 = "ReportPanel.16";

	final static String ngReportFeature_title = "NGReportFeature.title";
	final static String ngReportFeature_description = "NGReportFeature.description";
	final static String ngReportFeature_parent = "NGReportFeature.parent";

	final static String ngReportFeature_0 = "NGReportFeature.0";
	final static String ngReportFeature_1 = "NGReportFeature.1";
	final static String ngReportFeature_2 = "NGReportFeature.2";
	final static String ngReportFeature_clear_description = "NGReportFeature.clear.description";
	final static String ngReportFeature_3 = "NGReportFeature.3";
	final static String ngReportFeature_4 = "NGReportFeature.4";
	final static String ngReportFeature_5 = "NGReportFeature.5";
	final static String ngReportFeature_6 = "NGReportFeature.6";
	final static String ngReportFeature_7 = "NGReportFeature.7";
	final static String ngReportFeature_8 = "NGReportFeature.8";

	// CheckPoint
	final static String CheckPoint_0 = "CheckPoint.0";

	final static String CheckPoint_1 = "CheckPoint.1";

	final static String CheckPoint_3 = "CheckPoint.3";
	final static String CheckPoint_4 = "CheckPoint.4";
	/**
	 * "CheckPoint.5.0" and "CheckPoint.5" are two distinct keys, since each is matched as a whole
	 * string, not as a prefix.
	 */
	final static String CheckPoint_5_0 = "CheckPoint.5.0";

	final static String CheckPoint_5 = "CheckPoint.5";
	final static String proxySet_0 = "ProxySet.0";

	final static String proxySet_1 = "ProxySet.1";
	final static String proxySet_2 = "ProxySet.2";

	final static String proxySet_3 = "ProxySet.3";

	final static String externConnectAllowed_0 = "ExternConnectAllowed.0";

	final static String externConnectAllowed_1 = "ExternConnectAllowed.1";

	final static String connectAllowed_0 = "ConnectAllowed.0";
	final static String connectAllowed_1 = "ConnectAllowed.1";

	final static String serviceStarted_0 = "ServiceStarted.0";

	final static String serviceStarted_1 = "ServiceStarted.1";

	/**
	 * The field name keeps the capitalised form of its key, "NGConsole.WarnUnsaved", unlike the
	 * lower-case field names of the other NGConsole keys.
	 */
	final static String NGConsole_WarnUnsaved = "NGConsole.WarnUnsaved";

	// Dashboard
	final static String dashboard_title = "Dashboard.title";
	final static String dashboard_description = "Dashboard.description";
	final static String dashboard_configure = "Dashboard.Configure";
	final static String dashboard_licenseDetails_hint = "Dashboard.License.details";
	final static String feature_unavailable = "feature.unavailable";

	final static String diagnosticNotPerformed = "Diagnostic.NotPerformed";
	final static String diagnosticOk = "Diagnostic.Ok";
	final static String diagnosticWarning = "Diagnostic.Warning";
	final static String diagnosticFailed = "Diagnostic.Failed";

	// AppList
	final static String applist_button_other = "applist.button.other";
	final static String applist_message = "applist.message";
	final static String applist_loading = "applist.loading";

	// group
	final static String group_browsers = "group.browsers";
	final static String group_chat = "group.chat";
	final static String group_mail = "group.mail";
	final static String group_games = "group.games";
	/**
	 * The key has a lower-case p and an upper-case P ("group.p2P"), while the field is group_P2P.
	 * Only the exact value will match.
	 */
	final static String group_P2P = "group.p2P";
	final static String group_unknown = "group.unknown";
	/**
	 * These two keys sit in the group block with the application categories above, though they are
	 * not categories themselves.
	 */
	final static String group_which = "group.which";
	final static String group_label = "group.label";

}
