/*
 * Shows a week as a grid of boolean slots, where true means allowed and false means blocked,
 * backed by TimeSlotModel. hideTitle passes the ScheduleSettings entity to setData, which swaps in
 * its day list, row bounds and first day, then redraws. TimeSlotTable changes cells on a click, on
 * the space bar, by painting a rectangle while dragging, and through its header. The row
 * renderer's selectRow sets a whole day at once. toModelRow rotates rows so the configured first
 * day is shown at the top. The checkbox state also enables or disables the scroll pane and changes
 * the cell colours.
 */
package com.ralmelix.settings.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import app.annotation.NonNull;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.app.swing.IconLoader;
import com.app.swing.LayoutPanel;
import com.app.swing.ListScrollPane;
import com.app.swing.LocaleSettings;
import com.app.swing.NamedLabel;
import com.app.swing.RowHeightTable;
import com.app.swing.RowLabelTableModel;
import com.app.swing.UiUtils;

/**
 * Shows the time slots of a week in which use is allowed or blocked.
 */
public class TimeFeature<C extends TimeFeatureBase> extends AbstractCheckBoxPanel<C> {

	public static final int ROW_HEIGHT = 72;

	/** The table displaying blocked and allowed slots */
	protected TimeSlotTable table;

	/** The model for the table displaying time slots */
	protected TimeSlotModel model;

	private ListScrollPane scrollPane;

	@Override
	public ImageIcon getIcon() {
		return IconLoader.getCachedIcon( "icontime_default" );
	}

	@Override
	public String getTitleText() {
		return messages.getString( "NGTimeFeature.description" );
	}

	@Override
	public String getTitle() {
		return messages.getString( "console.time" );
	}

	@Override
	public int getDefaultResult() {
		// FeatureTabs passes this value to setMnemonicAt as the tab's mnemonic key code.
		return 72;
	}

	/**
	 * This method creates a GUI component that will be used to display the underlying view. This
	 * should not be a view itself.
	 * 
	 * @return A GUI component to be displayed in an application console.
	 */
	@Override
	public JComponent getContent() {
		JPanel panel = new LayoutPanel();

		Color blocked = new Color( 255, 66, 66 );
		Color allowed = new Color( 50, 191, 111 );

		model = new TimeSlotModel();
		table = new TimeSlotTable( model, blocked, allowed );
		// Selecting a row flips the whole day to the opposite of its first slot. A day whose
		// column 0 is allowed becomes fully blocked.
		scrollPane = new ListScrollPane( table, new StripedCellRenderer( table ) {

			@Override
			protected void selectRow( int row ) {
				super.selectRow( row );
				boolean state = (Boolean)table.getValueAt( row, 0 );
				model.setRowState( row, !state );
			}
		} );
		panel.add( scrollPane, "Center" );
		return panel;
	}

	protected String getOldTitle() {
		return messages.getString( "NGTimeFeature.4.old" );
	}

	@Override
	protected String getLabelText() {
		return "console.time.slots.enable";
	}

	@Override
	public void setSelectedQuietly( boolean selected ) {
		super.setSelectedQuietly( selected );
		scrollPane.setEnabled( selected );
	}

	@Override
	protected void hideTitle( @NonNull ProfileEntity entity ) {
		super.hideTitle( entity );
		// The entity must be a ScheduleSettings, or this cast fails.
		model.setData( (ScheduleSettings)entity );
	}

	public RowHeightTable getTable() {
		return table;
	}

	public static class HeaderRenderer implements TableCellRenderer {

		private NamedLabel label;

		HeaderRenderer() {
			label = new NamedLabel( "", ".evenRow" );
			label.setOpaque( true );
		}

		@Override
		public Component getTableCellRendererComponent( JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column ) {
			// value is the header text from getColumnName.
			label.setText( (String)value );
			label.setBorder( UiUtils.createEmptyBorder( 5, 5, 5, 5 ) );
			label.setHorizontalAlignment( SwingConstants.CENTER );
			return label;
		}

		public void setLabelEnabled( boolean enabled ) {
			label.setEnabled( enabled );
		}
	}

	public class TimeSlotTable extends RowHeightTable {

		private int pressedColumn;

		private int pressedRow;

		private int dragColumn;

		private int dragRow;

		private Boolean dragValue;

		public TimeSlotTable( RowLabelTableModel model, Color blocked, Color allowed ) {
			super( model );
			setOpaque( false );
			setName( ".table" );

			setDefaultRenderer( Boolean.class, new SlotCellRenderer( blocked, allowed ) );
			HeaderRenderer headerRenderer = new HeaderRenderer();
			// One header renderer is shared by all columns. Column 0 gets a minimum width because
			// its header shows a range.
			for ( int i = 0; i < getColumnCount(); i++ ) {
				TableColumn column = getColumnModel().getColumn( i );
				if ( i == 0 ) {
					column.setMinWidth( 35 );
				}
				column.setHeaderRenderer( headerRenderer );
			}
			tableHeader.setReorderingAllowed( false );
			tableHeader.setResizingAllowed( false );
			setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
			setColumnSelectionAllowed( true );
			setRowSelectionAllowed( true );

			installMouseListeners();
			installKeyListener();
		}

		private void installMouseListeners() {
			MouseMotionAdapter drag = new MouseMotionAdapter() {

				@Override
				public void mouseDragged( MouseEvent e ) {
					// dragValue is non-null only between a press on an enabled table and the
					// release, so other drags are ignored.
					if ( dragValue != null ) {
						updateDragPosition( e );

						// After the swaps, highRow and highColumn hold the smaller indices. For
						// example, a press on row 5 and a drag to row 2 give lowRow 5 and highRow
						// 2, so rows 2 to 5 are filled.
						int lowRow = dragRow;
						int highRow = pressedRow;
						if ( lowRow < highRow ) {
							lowRow = highRow;
							highRow = dragRow;
						}

						int lowColumn = dragColumn;
						int highColumn = pressedColumn;
						if ( lowColumn < highColumn ) {
							lowColumn = highColumn;
							highColumn = dragColumn;
						}

						// The rectangle is repainted on every drag event. Cells left behind when
						// the pointer moves back keep the new value.
						fillRange( highColumn, highRow, lowColumn, lowRow, dragValue );
					}
				}
			};

			MouseAdapter click = new MouseAdapter() {

				@Override
				public void mousePressed( MouseEvent e ) {
					if ( isEnabled() ) {
						if ( dragValue == null ) {
							pressedColumn = columnAtPoint( e.getPoint() );
							pressedRow = rowAtPoint( e.getPoint() );
							// The paint value is the inverse of the pressed cell, so pressing an
							// allowed cell paints blocked slots.
							dragValue = !(Boolean)getValueAt( pressedRow, pressedColumn );
							if ( e.getSource() == getTableHeader() ) {
								// A header press aims the fill at the last row, so a header drag
								// covers the columns down to the bottom.
								dragRow = getRowCount() - 1;
							}
						}
					}
					else {
						// A press on the disabled table turns the feature on instead of changing a
						// slot.
						getController().setSelected( true );
					}
				}

				@Override
				public void mouseReleased( MouseEvent e ) {
					updateDragPosition( e );
					// With no recorded press, the value is taken from the release cell instead.
					if ( dragValue == null )
						dragValue = !(Boolean)getValueAt( dragRow, dragColumn );
					if ( e.getSource() == getTableHeader() ) {
						fillRange( pressedColumn, pressedRow, dragColumn, dragRow, dragValue );
					}
					else {
						// A release in the body sets only the release cell; any rectangle was
						// already filled during the drag.
						setValueAt( dragValue, dragRow, dragColumn );
					}
					// Clearing the value ends the drag, so the next press starts a new one.
					dragValue = null;
				}
			};

			addMouseMotionListener( drag );
			addMouseListener( click );
			// The header shares the same listeners, so header and body gestures use the same press
			// and drag state.
			tableHeader.addMouseMotionListener( drag );
			tableHeader.addMouseListener( click );
		}

		private void fillRange( int firstColumn, int firstRow, int secondColumn, int secondRow,
			Boolean value ) {
			// Both bounds are inclusive; a first index above the second fills nothing on that
			// axis.
			for ( int j = firstColumn; j <= secondColumn; j++ ) {
				for ( int i = firstRow; i <= secondRow; i++ ) {
					setValueAt( value, i, j );
				}
			}
		}

		private void updateDragPosition( MouseEvent e ) {
			dragColumn = columnAtPoint( e.getPoint() );
			// A pointer outside the cells (index -1) is clamped to the nearest column or row.
			if ( dragColumn < 0 )
				dragColumn = (e.getX() < 0) == getComponentOrientation().isLeftToRight() ? 0 : getColumnCount() - 1;
			// Header events keep dragRow as set on the press, because header points map to no
			// table row.
			if ( e.getSource() != getTableHeader() ) {
				dragRow = rowAtPoint( e.getPoint() );
				if ( dragRow < 0 )
					dragRow = e.getY() < 0 ? 0 : getRowCount() - 1;
			}
		}

		/** Toggles the selected time slot with the space bar */
		private void installKeyListener() {
			addKeyListener( new KeyAdapter() {

				@Override
				public void keyTyped( KeyEvent e ) {
					if ( e.getKeyChar() == ' ' ) {
						int row = getSelectedRow();
						int column = getSelectedColumn();
						// With nothing selected, the indices are -1 and the key press is ignored.
						if ( row >= 0 && column >= 0 ) {
							boolean state = (Boolean)getValueAt( row, column );
							setValueAt( !state, row, column );
						}
					}
				}
			} );
		}

		@Override
		public boolean isCellEditable( int row, int column ) {
			// Returning false keeps clicks from opening an editor; slot changes go straight
			// through setValueAt.
			return false;
		}

		@Override
		public TimeSlotModel getModel() {
			return (TimeSlotModel)super.getModel();
		}

		private class SlotCellRenderer implements TableCellRenderer {

			private final JLabel label = new JLabel();

			private Color blocked;

			private Color allowed;

			private Color disabledBlocked = Color.gray;

			private Color disabledAllowed = Color.darkGray;

			protected Color blockedColor;

			protected Color allowedColor;

			private SlotCellRenderer( Color blocked, Color allowed ) {
				setColors( blocked, allowed );
				label.setHorizontalAlignment( SwingConstants.CENTER );
				label.setOpaque( true );
			}

			private void setColors( Color blocked, Color allowed ) {
				this.blocked = blocked;
				this.allowed = allowed;

				// This is a weighted grey level of 0.299 red, 0.587 green and 0.114 blue. The
				// blocked colour (255, 66, 66) gives 76.245 + 38.742 + 7.524 = 122.511, which
				// truncates to grey 122.
				int disabledRed = (int)( 0.299 * this.blocked.getRed() + 0.587 *
					this.blocked.getGreen() + 0.114 * this.blocked.getBlue() );
				this.disabledBlocked = new Color( disabledRed, disabledRed, disabledRed );

				// The allowed colour (50, 191, 111) gives 14.95 + 112.117 + 12.654 = 139.721,
				// which truncates to grey 139.
				int disabledBlue = (int)( 0.299 * this.allowed.getRed() + 0.587 *
					this.allowed.getGreen() + 0.114 * this.allowed.getBlue() );
				this.disabledAllowed = new Color( disabledBlue, disabledBlue, disabledBlue );

				blockedColor = this.blocked;
				allowedColor = this.allowed;
			}

			@Override
			public Component getTableCellRendererComponent( JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column ) {
				Boolean isAllowed = (Boolean)value;
				label.setBackground( isAllowed ? allowedColor : blockedColor );

				label.setToolTipText( isAllowed ? messages.getString( "TimeSlots.allowed" )
					: messages.getString( "TimeSlots.blocked" ) );

				label.setBorder( isSelected || hasFocus ? BorderFactory.createLineBorder( Color.WHITE )
					: BorderFactory.createEmptyBorder() );
				// isEnabled here is the table's own state, so a disabled table draws both states
				// in grey.
				if ( isEnabled() ) {
					blockedColor = blocked;
					allowedColor = allowed;
				}
				else {
					blockedColor = disabledBlocked;
					allowedColor = disabledAllowed;
				}
				// This second call sets the final background, using the colours chosen for the
				// current enabled state.
				label.setBackground( isAllowed ? allowedColor : blockedColor );
				return label;
			}
		}
	}

	public class TimeSlotModel extends RowLabelTableModel {

		/**
		 * These defaults are shown until setData assigns the entity's slots.
		 */
		private List< List< Boolean > > slots = ScheduleSettings.dayListDefault.produce();

		/**
		 * Until setData runs, toModelRow accepts rows 0 to 6 and maps each row to itself.
		 */
		private int endHour = 6;

		/**
		 * getWeekdays leaves index 0 empty with names from index 1, which is why getRowName adds
		 * 1.
		 */
		private String[] weekdays = new DateFormatSymbols( Locale.getDefault() ).getWeekdays();

		private int startHour = 0;

		private int firstDay = 0;

		@Override
		public int getColumnCount() {
			// The column count comes from the first day's list, so every day is expected to have
			// the same length.
			return slots.get( 0 ).size();
		}

		@Override
		public int getRowCount() {
			return slots.size();
		}

		@Override
		public boolean isCellEditable( int rowIndex, int columnIndex ) {
			return true;
		}

		@Override
		public Object getValueAt( int rowIndex, int columnIndex ) {
			int i = toModelRow( rowIndex );
			return slots.get( i ).get( columnIndex );
		}

		@Override
		public Class< ? > getColumnClass( int columnIndex ) {
			return Boolean.class;
		}

		@Override
		public String getColumnName( int column ) {
			switch ( column ) {
				case 0:
					int startDay = 0;
					int endDay = 7;
					// Column 0 shows the range 0 to 7, and column c shows 7 + c. For example,
					// column 3 shows 10.
					return LocaleSettings.format( startDay ) + " - " + LocaleSettings.format( endDay );
				default:
					return LocaleSettings.format( 7 + column );
			}
		}

		@Override
		public String getRowName( int rowIndex ) {
			return weekdays[toModelRow( rowIndex ) + 1];
		}

		@Override
		public void setValueAt( @NonNull Object aValue, int rowIndex, int columnIndex ) {
			assert slots != null : "The time table was not populated with setData() before displaying it";
			int i = toModelRow( rowIndex );
			// The slot is written into the list returned by getDayList, with no copy made here.
			slots.get( i ).set( columnIndex, (Boolean)aValue );
			// The update event uses the view row, since the table works in view rows.
			fireTableCellUpdated( rowIndex, columnIndex );
		}

		/**
		 * Sets the data to display in the model
		 * 
		 * @param data
		 *        the time slots to display
		 */
		public void setData( @NonNull ScheduleSettings data ) {
			slots = data.getDayList();

			Locale locale = Locale.getDefault();
			weekdays = new DateFormatSymbols( locale ).getWeekdays();

			for ( int i = 0; i < weekdays.length; i++ ) {
				String weekday = weekdays[i];
				// Names longer than one character get an upper-case first letter; the empty entry
				// at index 0 is skipped.
				if ( weekday.length() > 1 ) {
					weekdays[i] = Character.toUpperCase( weekday.charAt( 0 ) ) +
						weekday.substring( 1 );
				}
			}
			// Despite their names, these fields hold the day index bounds and the rotation that
			// toModelRow uses.
			endHour = data.getMaxDayIndex();
			startHour = data.getMinDayIndex();
			firstDay = data.getFirstDayIndex();
			fireTableDataChanged();
		}

		/**
		 * Compute the duration of allowed usage time. The first column stands for eight hours,
		 * the others for one hour each.
		 * 
		 * @param weekDay
		 *        The day to process
		 * @return number of allowed minutes of day i.
		 */
		public int getEnabledMinutes( int weekDay ) {
			int total = 0;
			// Column 0 counts 480 minutes and each other column 60. For example, columns 0, 2 and
			// 3 allowed give 600. A disabled table counts a full 1440-minute day.
			if ( table.isEnabled() ) {
				List< Boolean > hours = slots.get( toModelRow( weekDay ) );
				for ( int i = 0; i < hours.size(); i++ ) {
					boolean enabled = hours.get( i );
					if ( enabled ) {
						total += i == 0 ? (int)TimeUnit.HOURS.toMinutes( 8 ) : (int)TimeUnit.HOURS.toMinutes( 1 );
					}
				}
			}
			else {
				total = (int)TimeUnit.HOURS.toMinutes( 24 );
			}
			return total;
		}

		protected void setRowState( int row, boolean state ) {
			List< Boolean > slot = slots.get( toModelRow( row ) );
			for ( int i = 0; i < slot.size(); i++ ) {
				slot.set( i, state );
			}
			// Only the view row is repainted, since all its columns changed.
			fireTableRowsUpdated( row, row );
		}

		/**
		 * Transforms the visual table row index to the model row index. The table starts at the
		 * configured first day and wraps around after the last day.
		 */
		public int toModelRow( int row ) {
			assert row >= startHour && row <= endHour : "Table row " + row +
				" should be between " + startHour + " and " + endHour + " included";
			// For example, with bounds 0 to 6 and firstDay 2, view row 4 maps to 6. View row 5
			// gives 7, which wraps to afterMax 0 and model row 0.
			int modelRow = row + firstDay;
			if ( modelRow > endHour ) {
				int afterMax = modelRow - endHour - 1;
				modelRow = startHour + afterMax;
			}
			assert modelRow >= startHour && modelRow <= endHour : "Model row should be between " +
				startHour + " and " + endHour + " included";
			return modelRow;
		}
	}
}
