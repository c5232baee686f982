package com.app.swing;

import com.ralmelix.exception.FormattedException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Form laid out on a GridBagLayout, one row per label followed by its input in the next column.
 * One GridBagConstraints object is changed and reused for every add; GridBagLayout copies the
 * constraints on each add, so later changes don't move components already added.
 */
public class FormPanel extends JPanel {

    /**
     * Alignment for labels.
     */
    private final int labelAlignment;
    /**
     * Anchor for buttons.
     */
    private final int buttonAnchor;
    /**
     * Placement of input fields relative to their labels.
     */
    private final int fieldAnchor;
    /**
     * Layout constraints for the next component.
     */
    private final GridBagConstraints constraints = new GridBagConstraints();
    /**
     * Inset for labels.
     */
    private final Insets insets = new Insets(3, 0, 3, 8);
    /**
     * Number of character columns for text fields and other things affected by the same property
     */
    private int columns = 26;

    public FormPanel() {
        // Defaults: label text aligned to the trailing edge, buttons anchored to the first line
        // end, and each field placed in the column after its label.
        this(SwingConstants.TRAILING, GridBagConstraints.FIRST_LINE_END, SwingConstants.LEADING);
    }

    public FormPanel(int labelAlignment, int buttonAnchor, int fieldAnchor) {
        super(new GridBagLayout());
        LocaleSettings.applyOrientation(this);
        setOpaque(false);
        this.labelAlignment = labelAlignment;
        this.buttonAnchor = buttonAnchor;
        this.fieldAnchor = fieldAnchor;

        constraints.gridx = 0;
        constraints.gridx = 0;
        // Anchor used by the first adds, until an input or button add sets its own.
        constraints.anchor = GridBagConstraints.LAST_LINE_END;
    }

    /**
     * With showPassword, a check box goes in the column after the field. The cast is sound because
     * addField returns the instance it was given.
     */
    public <T extends JPasswordField> T addPasswordField(String label, T field, boolean showPassword) {
        final JPasswordField passwordField = addField(label, field);
        if (showPassword) {
            final char echoChar = passwordField.getEchoChar();
            final JCheckBox showBox = addComponent(new JCheckBox("Voir la saisie"), fieldAnchor);
            showBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    passwordField.setEchoChar(showBox.isSelected() ? (char) 0 : echoChar);
                }
            });
        }
        //noinspection unchecked
        return (T) passwordField;
    }

    /**
     * A combination of JTextField and JComboBox where a text field attached to a drop down
     * list is added to the form panel.
     *
     * @param label The text preceding the combo box.
     * @param field An editable text field
     * @param items The list of items of the drop down list of which the first one is to be
     * displayed.
     */
    public <T extends JTextField> T addEditableComboBox(String label, final T field, Object... items) {
        // The combo box's editor is replaced so that the caller's text field does the editing, and
        // the selected item is read and written as that field's text.
        final JComboBox box = new JComboBox(items);
        box.setEditable(true);
        // This has to be set here, because layoutInputField sets columns only on JTextField
        // instances and the component laid out below is the combo box.
        field.setColumns(columns);
        box.setEditor(new ComboBoxEditor() {
            public final Collection<ActionListener> listeners = new ArrayList<ActionListener>();

            @Override
            public Component getEditorComponent() {
                return field;
            }

            @Override
            public void setItem(Object anObject) {
                // Items must be Strings or null, or the cast throws ClassCastException when an
                // item is selected.
                field.setText((String) anObject);
            }

            @Override
            public Object getItem() {
                return field.getText();
            }

            @Override
            public void selectAll() {
                field.select(0, field.getText().length());
            }

            @Override
            public void addActionListener(ActionListener l) {
                // Adding and removing listeners both lock the list itself.
                synchronized (listeners) {
                    listeners.add(l);
                }
                field.addActionListener(l);
            }

            @Override
            public void removeActionListener(ActionListener l) {
                synchronized (listeners) {
                    listeners.remove(l);
                }
                field.removeActionListener(l);
            }
        });

        // The combo box is what gets laid out and labelled, not the field. The field is returned
        // so callers can read the entered text.
        addField(label, box);

        return field;
    }

    public <T extends JComponent> T addField(String label, T field) {
        // setLabelFor ties the label to the field, so the label's mnemonic moves focus to the
        // field.
        addLabel(label).setLabelFor(field);
        return addInputComponent(field);
    }

    public JTextField addTextField(String label) {
        return addField(label, new JTextField(columns));
    }

    public JLabel addLabel(String text) {
        return addLabelComponent(new JLabel(text, labelAlignment));
    }

    public JLabel addLabelComponent(JLabel label) {
        // Every label starts a new row.
        resetLabelConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        // Insets are 3 above and below and 8 on the right. The same object remains in the
        // constraints, so inputs added afterwards get these insets too.
        constraints.insets = insets;
        add(label, constraints);
        return label;
    }

    public void resetLabelConstraints() {
        UiUtils.nextRow(constraints);
    }

    /**
     * General component-adder.
     *
     * @param component The component to be laid out
     * @param anchor <code>SwingConstants.TOP</code> to place the component in the next row,
     * <code>SwingConstants.LEADING</code> to place it in the next column
     * @param <T> A JComponent extension
     * @return The same component
     */
    public <T extends JComponent> T addComponent(T component, int anchor) {
        // Only TOP and LEADING are accepted; any other anchor throws FormattedException.
        switch (anchor) {
            case SwingConstants.TOP:
                UiUtils.nextRow(constraints);
                break;
            case SwingConstants.LEADING:
                UiUtils.nextColumn(constraints);
                break;
            default:
                throw new FormattedException("Unsupported label anchor: " + anchor);
        }
        add(component, constraints);
        return component;
    }

    public <T extends JComponent> T addInputComponent(T component) {
        return layoutInputField(component, fieldAnchor);
    }

    public <T extends JComponent> T layoutInputField(T component, int anchor) {
        LocaleSettings.applyOrientation(component);
        if (component instanceof JTextField) {
            JTextField field = (JTextField) component;
            // Columns are applied at add time, so setColumns affects only fields added afterwards.
            // Setting the minimum size to the preferred size keeps GridBagLayout from shrinking
            // the field when the panel is narrower than its preferred width.
            field.setColumns(columns);
            field.setMinimumSize(component.getPreferredSize());
        }
        // Inputs keep their preferred size, take no extra width and sit at the line start.
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.LINE_START;
        return addComponent(component, anchor);
    }

    public JButton addButton(Action action) {
        // A button gets a new row and sits in the field column.
        resetLabelConstraints();
        UiUtils.nextColumn(constraints);
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = buttonAnchor;
        constraints.weighty = 0;

        JButton button = new JButton(action);
        add(button, constraints);
        return button;
    }

    /**
     * Returns the live constraints; changing them affects the next add.
     */
    public GridBagConstraints getConstraints() {
        return constraints;
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Set the number of characters for text fields and combo boxes displayed after the current
     * position of the layout constraints.
     *
     * @param columns New number of columns for text fields
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void addSpacer() {
        // A blank label fills one input cell.
        addInputComponent(new JLabel(" "));
    }
}
