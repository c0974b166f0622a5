/*
 * Tests Logger writing to a file in a temporary folder, with System.out swapped for a buffer
 * wherever copies to stdout are checked.
 */
package com.solvinex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvinex.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class LoggerTest
{
	@Test
	public void everyLevelReachesTheFileAndStdoutWhenAskedDebugOnlyWhenEnabled() throws Exception
	{
		// The logs folder does not exist yet, so the read at the end needs Logger to create it.
		File f = new File( Files.createTempDirectory( "log" ).toFile(), "logs/lb.log" );
		Logger l = new Logger();
		l.setFileName( f.getPath() );
		l.start();
		l.info( "an info" );
		l.warn( "a warning" );
		l.error( "an error" );
		l.log( new IllegalStateException( "a failure" ) );
		// Debug lines are written only after setEnabled(true). Each written line carries the
		// thread name in brackets.
		l.debug( "not enabled" );
		l.setEnabled( true );
		l.debug( "enabled" );
		PrintStream stdout = System.out;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		System.setOut( new PrintStream( copy, true ) );
		l.setStdoutEnabled( true );
		l.error( "copied" );
		// System.out is put back before stop, so later tests print normally.
		System.setOut( stdout );
		l.stop();
		String log = Files.readString( f.toPath() );
		String name = "[" + Thread.currentThread().getName() + "] ";
		assertTrue( log.contains( name + "an info" ) && log.contains( name + "a warning" ) && log.contains( name + "an error" ) );
		assertTrue( log.contains( "IllegalStateException: a failure" ) && log.contains( "at com.solvinex.LoggerTest" ) );
		assertFalse( log.contains( "not enabled" ) );
		assertTrue( log.contains( name + "enabled" ) && log.contains( "copied" ) );
		assertTrue( copy.toString().contains( name + "copied" ) );
	}

	/**
	 * When its file cannot be opened, Logger falls back to System.out. stop must leave that stream
	 * open, which printing into the buffer after stop shows.
	 */
	@Test
	public void stopLeavesTheStdoutFallbackOpen() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		System.setOut( new PrintStream( copy, true ) );
		Logger l = new Logger();
		l.setFileName( Files.createTempDirectory( "log" ).toString() ); // a folder: the open fails
		l.start();
		l.stop();
		System.out.println( "after stop" );
		System.setOut( stdout );
		assertTrue( copy.toString().contains( "after stop" ) );
	}
}
