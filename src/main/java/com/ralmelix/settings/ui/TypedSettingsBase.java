/*
 * Abstract base view typed by its container, adding no members.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.ui2.BaseView;

public abstract class TypedSettingsBase<C extends ViewContainer> extends BaseView<C> {

}
