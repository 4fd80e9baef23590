/*
 * Panel of controls for the map being edited: width and height spinners, a map type combo box and
 * a boss level check box. Once setMap gives it a map, the spinners and combo box write their
 * values straight into that map, and a type change also reloads the map image group in
 * EditorImageCache. With no map set, those three controls are disabled, and the getters still
 * report the type and boss choices so a map can be built from them.
 */
package com.solderio.kilgazar.editor;

import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.ImageCache;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MapInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The models keep spinner edits between Map's minimum and maximum sizes, stepping by 1, and
	 * start at the default size.
	 */
	private SpinnerNumberModel widthModel = new SpinnerNumberModel(Map.DEFAULT_WIDTH, Map.MINIMUM_WIDTH, Map.MAXIMUM_WIDTH, 1);
	private SpinnerNumberModel heightModel = new SpinnerNumberModel(Map.DEFAULT_HEIGHT, Map.MINIMUM_HEIGHT, Map.MAXIMUM_HEIGHT, 1);
	private JSpinner widthSpinner = new JSpinner(widthModel);
	private JSpinner heightSpinner = new JSpinner(heightModel);
	
	private JComboBox mapTypeComboBox;

	private JCheckBox bossCheckBox = new JCheckBox("Boss level");
	
	private Map map;

	public MapInfoPanel() {
		super();

		initializeMapTypeComboBox();
		
		bossCheckBox.setMnemonic(KeyEvent.VK_B);
		
		Container group = new Container();
		group.setLayout(new BoxLayout(group, BoxLayout.PAGE_AXIS));
		
		Box box = Box.createHorizontalBox();
		box.add(new JLabel("Width:"));
		box.add(widthSpinner);
		group.add(box);
		
		box = Box.createHorizontalBox();
		box.add(new JLabel("Height:"));
		box.add(heightSpinner);
		group.add(box);

		box = Box.createHorizontalBox();
		box.add(new JLabel("Map Type:"));
		box.add(mapTypeComboBox);
		group.add(box);

		box = Box.createHorizontalBox();
		box.add(bossCheckBox);
		group.add(box);

		this.add(group);
		
		Dimension size = new Dimension(200, 50);
		this.setSize(size);
		this.setMinimumSize(size);
		this.setMaximumSize(size);
		this.setPreferredSize(size);

		// Runs before the spinner listeners are added, so the startup call only disables the
		// controls and writes nothing.
		setMap(null);
		
		widthSpinner.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Without a map, a spinner change is ignored rather than applied.
				if (map != null) {
					map.setWidth((Integer) widthSpinner.getValue());
				}
			}
		});
		
		heightSpinner.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (map != null) {
					map.setHeight((Integer) heightSpinner.getValue());
				}
			}
		});
		
	}
	
	private void initializeMapTypeComboBox() {
		// create the map type combo box
		DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel(Map.getMapTypeNames());
		// The selected index doubles as the map type number, so the order of getMapTypeNames must
		// match the type numbers Map uses.
		mapTypeComboBox = new JComboBox(comboBoxModel);
		
		// set the initial map type index
		mapTypeComboBox.setSelectedIndex(0);
		
		// add an action listener that updates the map when the map type has changed
		mapTypeComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// get the currently selected map type
				int mapType = mapTypeComboBox.getSelectedIndex();
				
				// update the map with the selected map type
				map.setMapType(mapType);
				
				// reload the editor images for the new map type
				EditorImageCache.uncacheImages(ImageCache.IMAGE_GROUP_MAP);
				EditorImageCache.cacheImages(ImageCache.IMAGE_GROUP_MAP);
			}			
		});
	}

	public Map getMap() {
		return map;
	}

	/**
	 * Index 0 is selected at construction, so this returns a type even when no map is set.
	 */
	public int getMapType() {
		return mapTypeComboBox.getSelectedIndex();
	}

	public boolean isBossLevel() {
		return bossCheckBox.isSelected();
	}

	public void setMap(Map newMap) {
		this.map = newMap;
		// Only these three controls follow the map; the boss check box stays enabled.
		widthSpinner.setEnabled(this.map != null);
		heightSpinner.setEnabled(this.map != null);
		mapTypeComboBox.setEnabled(this.map != null);
		
		if (this.map != null) {
			// These calls fire the listeners above, which write the same values back into the new
			// map; a changed type selection also reloads the map images.
			widthSpinner.setValue(this.map.getWidth());
			heightSpinner.setValue(this.map.getHeight());
			mapTypeComboBox.setSelectedIndex(this.map.getMapType());
		}
	}
}
