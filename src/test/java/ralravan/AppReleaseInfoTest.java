/*
 * Tests both modes of AppReleaseInfo.main. With -t the text is captured from a redirected
 * System.out. With any other argument, main runs on its own thread while the test finds the
 * dialog, checks its message and closes it. Both outputs are checked against the values of a fresh
 * AppReleaseInfo.
 */
package ralravan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

public class AppReleaseInfoTest
{
	private static void assertHoldsValues( String text )
	{
		AppReleaseInfo info = new AppReleaseInfo();
		for ( Object value : new Object[] { info.getProject(), info.getVersion(), info.getBuildNumber(),
			info.getBuildRevision(), info.getBuildDate(), info.getBuildTimeStamp(), info.getBuildHost(),
			info.getCompany(), info.getCopyright(), info.getMail(), info.getHome() } )
		{
			// Only containment is checked, matched through toString, so a Date must print the same
			// way in the output.
			assertTrue( text, text.contains( value.toString() ) );
		}
	}

	@Test
	public void textOptionPrintsAllValues() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush puts everything printed into the buffer, and finally restores the original
		// stream even if main throws.
		System.setOut( new PrintStream( buffer, true ) );
		try
		{
			AppReleaseInfo.main( new String[] { "-t" } );
		}
		finally
		{
			System.setOut( out );
		}
		assertHoldsValues( buffer.toString() );
	}

	@Test
	public void otherArgumentShowsValuesInWindowUntilClosed() throws Exception
	{
		// main blocks until the dialog is closed, so it runs away from the test thread.
		Thread main = new Thread( () ->
		{
			try
			{
				AppReleaseInfo.main( new String[] { "-x" } );
			}
			catch ( Exception e )
			{
				throw new RuntimeException( e );
			}
		} );
		main.start();
		JDialog dialog = null;
		// Polls every 100 ms for about ten seconds for a showing JDialog; if none appears, dialog
		// stays null and the next line throws.
		for ( int i = 0; dialog == null && i < 100; i++ )
		{
			Thread.sleep( 100 );
			for ( Window window : Window.getWindows() )
			{
				if ( window instanceof JDialog && window.isShowing() )
				{
					dialog = (JDialog) window;
				}
			}
		}
		// showMessageDialog places the option pane as the dialog's first content component.
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent( 0 );
		assertHoldsValues( pane.getMessage().toString() );
		// A closing event ends the modal dialog as a user would, letting main return. The join
		// then waits up to five seconds, and the test fails if main is still running.
		dialog.dispatchEvent( new WindowEvent( dialog, WindowEvent.WINDOW_CLOSING ) );
		main.join( 5000 );
		assertFalse( main.isAlive() );
	}
}
