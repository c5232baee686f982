/*
 * Collects string keys as interface constants, which are implicitly public, static and final. They
 * are grouped as general, killer feature, product, extension group, custom list and category
 * entries. Only the key names are defined here; the values they look up live wherever the keys are
 * resolved.
 */
package com.garvivel.core;

public interface ConfigKeys {

    //
    // GENERAL
    //

    String generalDefault = "general.default";


    //
    // KILLER FEATURE
    //

    String killerFeature0 = "KillerFeature.0";
    String killerFeature1 = "KillerFeature.1";
    String killerFeatureWarn = "KillerFeature.Warn";


    //
    // PRODUCT
    //

    String productTestsUrl = "product.url.tests";
    String productGatewayUrl = "product.url.gateway";
    String productHostsWhitelist = "product.hosts.whitelist";

    //
    // EXTENSION GROUPS
    //

    String extensionGroup0 = "ExtensionGroup.0";
    /**
     * The ten extension group keys differ only in their numeric suffix, 0 to 9.
     */
    String extensionGroup1 = "ExtensionGroup.1";
    String extensionGroup2 = "ExtensionGroup.2";
    String extensionGroup3 = "ExtensionGroup.3";
    String extensionGroup4 = "ExtensionGroup.4";
    String extensionGroup5 = "ExtensionGroup.5";
    String extensionGroup6 = "ExtensionGroup.6";
    String extensionGroup7 = "ExtensionGroup.7";
    String extensionGroup8 = "ExtensionGroup.8";
    String extensionGroup9 = "ExtensionGroup.9";

    //
    // CUSTOM LISTS AND CATEGORIES
    //

    String customListDomainRequired = "CustomList.domainRequired";
    /**
     * Paired with customListAlreadyBlack; the two keys differ only in their final segment.
     */
    String customListAlreadyWhite = "CustomList.already.white";
    String customListAlreadyBlack = "CustomList.already.black";

    String categoryPorn = "category.porn";
    String categoryDrug = "category.drug";
    String categoryCasino = "category.casino";
    String categoryRacism = "category.racism";
    String categoryViolence = "category.violence";
}
