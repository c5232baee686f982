package com.ralmelix.settings.ui;

import com.app.swing.FormPanel;
import com.ralmelix.exception.MessageException;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.EditableController;
import com.ralmelix.ui2.EditorPanel;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;

import app.annotation.NonNull;

/**
 * Modal page asking the user for one text, such as a password. The prompt heads the form; the
 * input field is added by the subclass, which reads and writes it through getChars/setChars.
 * Cancelling clears the input, so getChars then answers null.
 */
public abstract class TextInputPage<C extends EditableController> extends EditorPanel<C>
{
    protected String prompt;
    protected boolean secret;

    protected TextInputPage()
    {
        setModal(true);
    }

    public void setText(String text)
    {
        prompt = text;
    }

    public void setSecret(boolean secret)
    {
        this.secret = secret;
    }

    public abstract char[] getChars();

    public abstract void setChars(char[] chars);

    @Override
    public String getTitle()
    {
        return prompt;
    }

    @Override
    public JComponent getContent()
    {
        FormPanel form = new FormPanel();
        if (prompt != null)
            form.addLabel(prompt);
        return form;
    }

    @Override
    protected JComponent getFooter()
    {
        // The dialog's own OK and Cancel buttons answer the prompt.
        return null;
    }

    @Override
    protected BaseView<C>.DialogWrapper createDialog(@NonNull BaseView main, JFrame parent)
    {
        return new ActionPanel(getMinimumSize(), main, parent)
        {
            @Override
            protected void onOk()
            {
                // The controller checks the entry while the dialog shows: a refused one is shown
                // over it, and the dialog stays for another entry.
                if (getChars() != null && getController().isModified())
                {
                    try
                    {
                        getController().save();
                    }
                    catch (MessageException e)
                    {
                        getController().showException(e);
                        return;
                    }
                }
                super.onOk();
            }

            @Override
            protected void onCancel()
            {
                setChars(null);
                super.onCancel();
            }
        };
    }

    @Override
    public Dimension getMinimumSize()
    {
        return new Dimension(360, 150);
    }
}
