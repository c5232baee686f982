/*
 * Abstract editable controller for text input pages, adding no members.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.ui2.EditableController;

public abstract class PinSettingsBase<V extends TextInputPage> extends EditableController<V> {
}
