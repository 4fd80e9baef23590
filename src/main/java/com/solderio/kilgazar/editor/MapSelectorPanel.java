package com.solderio.kilgazar.editor;

import com.solderio.kilgazar.event.MapCountChangedEvent;
import com.solderio.kilgazar.event.MapCountChangedListener;
import com.solderio.kilgazar.provider.MapAreaTileProvider;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Picks one area of a MapAreaTileProvider. The map number is 0-based; the spinner shows it
 * 1-based next to an "of N" label. Listeners hear only real changes of the number, which is what
 * the Area Editor relies on to load the picked area.
 */
public class MapSelectorPanel extends JPanel implements MapCountChangedListener
{
	private static final long serialVersionUID = 1L;



	/******************************************************
	 Variables
	******************************************************/
	private final MapAreaTileProvider maps;

	// shows mapNumber + 1
	private final SpinnerNumberModel model = new SpinnerNumberModel(1, 1, 1, 1);
	/**
	 * The range is one value until updateMapCount sets the real maximum.
	 */
	private final JSpinner spinner = new JSpinner(model);
	private final JLabel countLabel = new JLabel();

	// the number last announced to the listeners
	private int mapNumber = 0;



	/******************************************************
	 Initialization
	******************************************************/
	public MapSelectorPanel(MapAreaTileProvider maps)
	{
		super(new FlowLayout(FlowLayout.LEFT));

		this.maps = maps;

		add(new JLabel("Area:"));
		add(spinner);
		add(countLabel);

		// Range changes also reach the spinner's listeners, so only a changed value is passed on.
		spinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// The spinner counts from 1 and the map number from 0.
				int newMapNumber = (Integer) model.getValue() - 1;

				if (newMapNumber != mapNumber)
				{
					mapNumber = newMapNumber;
					fireStateChanged();
				}
			}
		});

		// The count is read before listening to the provider, so the spinner has its range from
		// the start.
		updateMapCount();
		maps.addMapCountChangedListener(this);
	}



	/******************************************************
	 Accessors
	******************************************************/
	public int getMapNumber()
	{
		return mapNumber;
	}



	/******************************************************
	 Mutators
	******************************************************/
	public void setMapNumber(int newMapNumber)
	{
		// The model itself stays silent when the value is unchanged.
		model.setValue(newMapNumber + 1);
	}

	private void updateMapCount()
	{
		int count = maps.getMapCount();

		// The maximum stays at least 1 so the spinner keeps a legal value with no areas; the label
		// then reads "of 0".
		model.setMaximum(Math.max(1, count));
		countLabel.setText("of " + count);

		// A removed last area leaves the selection past the end; the last one takes its place.
		if (count > 0 && mapNumber >= count)
			setMapNumber(count - 1);
	}



	/******************************************************
	 Event Handlers
	******************************************************/
	public void addChangeListener(ChangeListener listener)
	{
		// listenerList comes from JComponent, so the panel needs no list of its own.
		listenerList.add(ChangeListener.class, listener);
	}

	private void fireStateChanged()
	{
		ChangeEvent event = new ChangeEvent(this);

		for (ChangeListener listener : listenerList.getListeners(ChangeListener.class))
			listener.stateChanged(event);
	}

	@Override
	public void mapCountChanged(MapCountChangedEvent e)
	{
		// Any change in the area count resets the range and may move the selection.
		updateMapCount();
	}
}
