/*
 * Installs the Synth look and feel described by synth-laf.xml beside this class. If that fails it
 * tries the Windows look and feel, and if that also fails it keeps whatever is already installed.
 */
package com.jalnedor.laf;

import com.garvivel.console.ConsoleResources;

import java.io.InputStream;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

public class LookAndFeelLoader
{
	private LookAndFeelLoader()
	{
	}
	
	/**
	 * Load and install the synth look and feel 
	 */
	public static void installSynthLookAndFeel() 
	{
		SynthLookAndFeel synth = new SynthLookAndFeel();
		// The same class is both where the XML is found and the base that synth.load uses to
		// resolve image paths named inside it.
		Class<?> context = LookAndFeelLoader.class;
		
		// A missing file gives a null stream, which synth.load rejects with
		// IllegalArgumentException; the broad catch below turns that into the fallback.
		try (InputStream descriptionInput = context.getResourceAsStream("synth-laf.xml"))
		{
			synth.load(descriptionInput, context);
			
			UIManager.setLookAndFeel(synth);
		}
		catch(Exception e) 
		{
		    ConsoleResources.logger.error( "Error while loading synth look and feel, try to fallback to system look and feel", e );
		    
		    try
            {
		        // This class exists only in Windows JDKs, so elsewhere the call throws and the
		        // inner catch leaves the look and feel unchanged.
		        UIManager.setLookAndFeel( "com.sun.java.swing.plaf.windows.WindowsLookAndFeel" );
            }
            catch (Exception e1)
            {
                // keep the current look and feel
            }		    
		}		
	}		
}
