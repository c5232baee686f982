/*
 * Holds resource keys for the title and message of each error page, not the text itself;
 * BlockResponder looks message keys up in ServiceResources.CONFIG.
 */
package com.app.service.config;

public interface ErrorMessages {
    String LICENSE_EXPIRED_TITLE = "error.license.expired.title";
    String LICENSE_EXPIRED_MESSAGE = "error.license.expired.message";

    String LICENSE_INVALID_TITLE = "error.license.invalid.title";
    String LICENSE_INVALID_MESSAGE = "error.license.invalid.messsage";

    String PAGE_BLOCKED_TITLE = "error.page-blocked.title";
    String PAGE_BLOCKED_MESSAGE = "error.page-blocked.message";

    String TIME_QUOTA_TITLE = "error.time.quota.title";
    String TIME_QUOTA_MESSAGE = "error.time.quota.message";

    String TIME_RANGE_TITLE = "error.time.range.title";
    String TIME_RANGE_MESSAGE = "error.time.range.message";
}
