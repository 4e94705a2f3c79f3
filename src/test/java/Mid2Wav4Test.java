import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built target/Mid2Wav4.jar as a user does, in a temporary working folder where it leaves
 * mid2wav4.tmp.
 */
public class Mid2Wav4Test
{
	final static String java = System.getProperty("java.home")+"/bin/java";
	final static String jar = new File("target/Mid2Wav4.jar").getAbsolutePath();
	final static String tempo = "00 FF 51 03 07 A1 20 ";	// 500000 microseconds a quarter note
	final static String end = "00 FF 2F 00";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	String out;

	/** Runs the jar with the JVM options, then the arguments; returns its exit code and keeps what it printed in out. */
	int run(List<String> options, String... arg) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(java));
		cmd.addAll(options);
		cmd.addAll(List.of("-jar", jar));
		cmd.addAll(Arrays.asList(arg));
		// Standard error goes into out too, and the working folder gets mid2wav4.tmp and the
		// output files.
		Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).start();
		if (!p.waitFor(30, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			fail("Mid2Wav4 did not end");
		}
		out = new String(p.getInputStream().readAllBytes());
		return p.exitValue();
	}

	int run(String... arg) throws Exception
	{
		return run(List.of(), arg);
	}

	/** Writes a Standard MIDI File of 480 ticks a quarter note, one string of hex bytes a track. */
	void midi(String name, int type, String... tracks) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(type);
		d.writeShort(tracks.length);
		// At 480 ticks a quarter and 500000 µs a quarter, 960 ticks make a second: delta 83 60 is
		// 3*128+96 = 480 ticks, 0.5 s, and 8F 00 is 1920 ticks, 2 s.
		d.writeShort(480);
		for (String track : tracks)
		{
			byte data[] = HexFormat.of().parseHex(track.replace(" ", ""));
			d.writeBytes("MTrk");
			// The length comes from the parsed bytes, so a track without its end event still gets
			// a consistent chunk, as short.mid needs.
			d.writeInt(data.length);
			d.write(data);
		}
		Files.write(new File(dir.getRoot(), name).toPath(), bytes.toByteArray());
	}

	/** Checks the header of a 16-bit 44.1 kHz stereo WAVE and returns its left channel. */
	short[] wave(String name) throws Exception
	{
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(dir.getRoot(), name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		String head = new String(b.array(), 0, 44, "ISO-8859-1");
		assertEquals("RIFF", head.substring(0, 4));
		assertEquals("WAVEfmt ", head.substring(8, 16));
		assertEquals("data", head.substring(36, 40));
		// The RIFF size leaves out its own eight bytes, and the data size counts all bytes after
		// the 44-byte header.
		assertEquals(b.capacity() - 8, b.getInt(4));
		assertEquals(b.capacity() - 44, b.getInt(40));
		assertEquals(2, b.getShort(22));
		assertEquals(44100, b.getInt(24));
		assertEquals(16, b.getShort(34));
		// A frame is four bytes, two channels of 16 bits, and the left sample is the first short
		// of each; two seconds give 88200 frames.
		short left[] = new short[b.getInt(40)/4];
		for (int i = 0; i < left.length; i++)
			left[i] = b.getShort(44 + 4*i);
		return left;
	}

	static boolean silent(short s[], double from, double to)
	{
		// Seconds become sample indexes at 44100 a second, so 0.5 gives 22050; to is exclusive and
		// must lie within the wave.
		for (int i = (int)(from*44100); i < (int)(to*44100); i++)
			if (s[i] != 0)
				return false;
		return true;
	}

	/** Starts stubs/InstrumentSite.java on a free loopback port, serving folder, and returns the proxy options that reach it. */
	List<String> site(String folder, List<Process> started) throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		Process p = new ProcessBuilder(java, "stubs/InstrumentSite.java", ""+port, folder).redirectErrorStream(true).start();
		started.add(p);
		// Waits for the stub's first printed line, which comes after it starts listening, so the
		// jar does not connect too early.
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		return List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort="+port);
	}

	@Test
	public void usage() throws Exception
	{
		run();
		assertTrue(out.startsWith("Mid2Wav4 source_file.mid dest_file.wav [l | w]"));
		run("song.mid");
		assertEquals("ERROR: source and/or destination file names missing", out);
		run("song.mid", "song.wav", "l", "more");
		assertTrue(out.startsWith("WARNING: unused arguments"));
	}

	@Test
	public void convertsType1WithLocalInstruments() throws Exception
	{
		// A4 on channel 1 for 2 s (program 5 falls back to instrument 0), E5 on channel 2 from 0.5 s
		// to 1 s, a drum on channel 10 whose track ends at 1.125 s, before the others.
		midi("song.mid", 1, tempo+end, "00 C0 05 00 90 45 64 8F 00 80 45 00 "+end,
			"83 60 C1 01 00 91 4C 64 83 60 81 4C 00 "+end, "00 99 24 64 83 60 89 24 00 84 58 FF 2F 00");
		assertEquals(0, run("song.mid", "song.wav", "l"));
		short left[] = wave("song.wav");
		// The song lasts until A4 stops at 1920 ticks, 2 s, though the drum track ends earlier;
		// four samples of slack are allowed.
		assertEquals(2*44100, left.length, 4);
		assertFalse(silent(left, 0, 2));
	}

	@Test
	public void keepsTimeOfSkippedEventsAndDefaultTempo() throws Exception
	{
		// a pan controller at 480 ticks, then A4 from there to 960
		midi("pan.mid", 0, tempo+"83 60 B0 0A 40 00 90 45 64 83 60 80 45 00 "+end);
		// no tempo event: 120 beats a minute, A4 from 480 ticks to 960
		midi("notempo.mid", 0, "83 60 90 45 64 83 60 80 45 00 "+end);
		for (String name : List.of("pan", "notempo"))
		{
			assertEquals(0, run(name+".mid", name+".wav", "l"));
			short left[] = wave(name+".wav");
			// 960 ticks are one second, so the pan event's 480-tick delta must still count before
			// the note.
			assertEquals(name, 44100, left.length, 4);
			assertTrue(name, silent(left, 0, 0.5));
			assertFalse(name, silent(left, 0.5, 1));
		}
	}

	@Test
	public void refusesBadInput() throws Exception
	{
		run("none.mid", "out.wav", "l");
		assertEquals("ERROR: cannot open files", out);
		Files.writeString(new File(dir.getRoot(), "text.mid").toPath(), "This is not a MIDI file at all.\n");
		run("text.mid", "out.wav", "l");
		assertEquals("ERROR: faulty MIDI header", out);
		midi("type2.mid", 2, tempo+end);
		run("type2.mid", "out.wav", "l");
		assertEquals("ERROR: cannot process this MIDI file type (2)", out);
		// This track lacks its end-of-track event.
		midi("short.mid", 0, tempo+"00 90 45 64 83 60 80 45 00");
		run("short.mid", "out.wav", "l");
		assertEquals("ERROR: corrupted MIDI file", out);
	}

	@Test
	public void webInstrumentsEqualLocalOnes() throws Exception
	{
		List<Process> started = new ArrayList<>();
		try
		{
			midi("song.mid", 0, tempo+"00 90 45 64 00 99 24 64 87 40 80 45 00 00 89 24 00 "+end);
			assertEquals(0, run("song.mid", "local.wav", "l"));
			assertEquals(0, run(site(new File("target").getAbsolutePath(), started), "song.mid", "web.wav", "w"));
			assertTrue(Arrays.equals(Files.readAllBytes(new File(dir.getRoot(), "local.wav").toPath()), Files.readAllBytes(new File(dir.getRoot(), "web.wav").toPath())));
			// the same instruments with their values of exponent 0 as plain decimals
			File plain = dir.newFolder("plain");
			try (ZipFile z = new ZipFile("target/instr4.zip"); ZipOutputStream o = new ZipOutputStream(new FileOutputStream(new File(plain, "instr4.zip"))))
			{
				for (ZipEntry e : Collections.list(z.entries()))
				{
					o.putNextEntry(new ZipEntry(e.getName()));
					// Each entry is rewritten with e+00 removed, and the output must still equal
					// the local one byte for byte.
					o.write(new String(z.getInputStream(e).readAllBytes()).replace("e+00", "").getBytes());
				}
			}
			assertEquals(0, run(site(plain.getPath(), started), "song.mid", "plain.wav", "w"));
			assertTrue(Arrays.equals(Files.readAllBytes(new File(dir.getRoot(), "local.wav").toPath()), Files.readAllBytes(new File(dir.getRoot(), "plain.wav").toPath())));
			// no third argument reads the web site too, here one without instr4.zip
			assertEquals(4, run(site(dir.getRoot().getPath(), started), "song.mid", "none.wav"));
			assertTrue(out.endsWith("ERROR: can't load instrument data"));
		}
		finally
		{
			for (Process p : started)
				p.destroy();
		}
	}
}
