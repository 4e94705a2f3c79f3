/*
 * Converts a Standard MIDI File into a WAVE file by wavetable synthesis. main reads the header,
 * then reads every MTrk chunk through readEvent and merges all tracks into one linked list of
 * events, each dated relative to the one before. It then renders one sample period at a time:
 * doEvent applies each event that is due to the shared static state (note table, pedals, volumes,
 * instruments, tempo), and doNote mixes the sounding notes into sg and sd. The float pairs go to a
 * temporary file while the peak is tracked, and write_wave rescales them by that peak into the
 * output. Instrument and percussion data come from the zip archive at instrFile, which main sets
 * before any loading happens.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 <code>Mid2Wav4</code> is a command line program which transforms a standard MIDI file into a WAVE
 file. It uses wavetables records specified in 'instr4.zip' file and loads
 instr4.zip either locally or from the internet.<br>
 The WAVE file is a 16 bit / 44 kHz stereo WAVE.
 */

class Mid2Wav4
{
	final static int fq = 44100;
	final static int MAXNOTES = 128;
	/**
	 * Duration of one output sample in seconds; every note clock advances by this much per sample.
	 */
	final static double dt = 1./fq;
	final static double DIAPASON = 440.;
	/**
	 * Marks a held note in t2eon. Note-off tests against MAXDOUBLE/100, so a held note still
	 * matches after dt has been subtracted from it many times.
	 */
	final static double MAXDOUBLE = 1e300;
	/**
	 * Indexed by MIDI channel 0-15. Channels 9 and 15 take the percussion path: one hit sample per
	 * key, and program changes are ignored.
	 */
	final static boolean is_perc[] = {false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, true};
	final static short MAXSHORT = 32767;
	final static String sitePA = "http://instruments.example/winstrs/";

	static String instrFile;
	static FileInputStream inputFile;
	static RandomAccessFile tempFile;
	static RandomAccessFile outputFile;

	static MIDIheader mh;
	/**
	 * Per-channel sustain pedal state; it chooses between sust_decr_time and decr_time for release
	 * and envelope.
	 */
	static boolean pedale[] = new boolean[16];
	/**
	 * Count of live entries in note[0..nnotes-1]; doNote keeps that range packed by shifting
	 * entries down when a note ends.
	 */
	static int nnotes = 0;
	/**
	 * Per-channel volume from controller 7 (0-127); it multiplies the amplitude of every note on
	 * the channel.
	 */
	static int volume[] = {127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};
	/**
	 * Left and right mix of the current sample, rebuilt from zero by each doNote call.
	 */
	static float sg, sd;
	/**
	 * MIDI ticks elapsed per output sample. Example: ticks4 480 at 500000 µs per quarter gives
	 * 480/0.5/44100 ≈ 0.0218 ticks.
	 */
	static double tempo;
	static instrument ins[] = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
	static noteJouee note[];
	/**
	 * prev_c is a one-byte pushback for getchar. prev_stat is the running-status byte, which is
	 * cleared by sysex and meta events.
	 */
	static int prev_c = -1, prev_stat;
	// pushBack keeps a token's type but not its value: readCfloat keeps here a number it pushed back
	static StreamTokenizer pushedTokenizer;
	static double pushedNval;

	static void doEvent(event levent)
	{
		switch (levent.type)
		{
			case event.ev_tempo:
				// data is in microseconds per quarter note, so ticks4/(data*1e-6) is ticks per
				// second, and multiplying by dt gives ticks per sample.
				tempo = mh.ticks4/(levent.data*1E-6)* dt;
				break;
			case event.ev_aftertouch:
				// Channel aftertouch overwrites the velocity of every note on the channel,
				// released ones included.
				for (int i = 0; i < nnotes; i++)
					if (note[i].canal == levent.channel)
						note[i].volume = levent.data;
				break;
			case event.ev_instrument:
				if (!is_perc[levent.channel])
				{
					// Each program change reloads the instrument from the archive. Notes already
					// playing keep their own inst and inst_rec references, so they finish with the
					// old sound.
					ins[levent.channel] = new instrument();
					if (!readinst(levent.data, ins[levent.channel]))
					{
						System.out.println();
						System.out.print("ERROR: can't load instrument data");
						System.exit(4);
					}
				}
				break;
			case event.ev_noteon:
				if (nnotes == MAXNOTES)
				{
					System.out.println();
					System.out.print("ERROR: too many notes (>"+MAXNOTES+")");
					System.exit(5);
				}
				// Slot nnotes is free because doNote keeps live notes packed at the front of the
				// array.
				note[nnotes] = new noteJouee();
				int canal = levent.channel;
				note[nnotes].canal = canal;
				note[nnotes].volume = levent.data2;
				note[nnotes].demi_ton = levent.data;
				note[nnotes].t = 0;
				// The note sounds at full envelope until a release replaces this value with a
				// decay time that then counts down.
				note[nnotes].t2eon = MAXDOUBLE;
				if (is_perc[canal])
				{
					note[nnotes].perc = new percussion();
					if (!readperc(levent.data, note[nnotes].perc))
					{
						System.out.println();
						System.out.print("ERROR: can't load percussion instrument data");
						System.exit(7);
					}
				}
				else
				{
					// A channel with no program change yet is given program 0.
					if (ins[canal] == null)
					{
						ins[canal] = new instrument();
						if (!readinst(0, ins[canal]))
						{
							System.out.println();
							System.out.print("ERROR: can't load instrument data");
							System.exit(4);
						}
					}
					int i;
					// Takes the first record whose upper key note2 is at least the played key, or
					// the last record if the key is above every range. Example: with note2 values
					// 59, 84, 127 and key 60, i stops at 1.
					for (i = 0; i < ins[canal].E.length && note[nnotes].demi_ton > ins[canal].E[i].note2; i++);
					if (i == ins[canal].E.length)
						i--;
					note[nnotes].inst_rec = ins[canal].E[i];
					note[nnotes].inst = ins[canal];
					// Equal-tempered frequency with key 69 at 440 Hz; key 81 gives 880 Hz.
					note[nnotes].f = DIAPASON*Math.pow(2, (levent.data - 69.)/12);
				}
				nnotes++;
				break;
			case event.ev_noteaftertouch:
				for (int i = 0; i < nnotes; i++)
					if (note[i].demi_ton == levent.data && note[i].canal == levent.channel)
					{
						note[i].volume = levent.data2;
						break;
					}
				break;
			case event.ev_noteoff:
				// only a note still held (not yet released) is released
				for (int i = 0; i < nnotes; i++)
					if (note[i].demi_ton == levent.data && note[i].canal == levent.channel && note[i].t2eon >= MAXDOUBLE/100)
					{
						// The remaining life becomes the decay time in seconds: the sustained one
						// if the pedal is down, otherwise the normal one.
						if (is_perc[note[i].canal])
							note[i].t2eon = pedale[note[i].canal] ? note[i].perc.sust_decr_time : note[i].perc.decr_time;
						else
							note[i].t2eon = pedale[note[i].canal] ? note[i].inst_rec.sust_decr_time : note[i].inst_rec.decr_time;
						break;
					}
				break;
			case event.ev_pedal:
				// Any nonzero pedal value counts as pressed.
				pedale[levent.channel] = levent.data != 0;
				// On pedal release, notes already in pedal decay are reset to the normal decay
				// time. Their remaining time is at most sust_decr_time, while held notes stay at
				// MAXDOUBLE and are not touched.
				if (levent.data == 0)
				{
					if (is_perc[levent.channel])
						for (int i = 0; i < nnotes; i++)
						{
							if (note[i].canal == levent.channel && note[i].t2eon <= note[i].perc.sust_decr_time)
								note[i].t2eon = note[i].perc.decr_time;
						}
					else
						for (int i = 0; i < nnotes; i++)
						{
							if (note[i].canal == levent.channel && note[i].t2eon <= note[i].inst_rec.sust_decr_time)
								note[i].t2eon = note[i].inst_rec.decr_time;
						}
				}
				break;
			case event.ev_controllersoff:
				// Only the sustain state is cleared; notes already decaying keep their current
				// timing.
				pedale[levent.channel] = false;
				break;
			case event.ev_allnotesoff:
				// Releases every note on every channel, not just the event's channel, and restarts
				// the decay of notes that were already releasing.
				for (int i = 0; i < nnotes; i++)
				{
					if (is_perc[note[i].canal])
						note[i].t2eon = pedale[note[i].canal] ? note[i].perc.sust_decr_time : note[i].perc.decr_time;
					else
						note[i].t2eon = pedale[note[i].canal] ? note[i].inst_rec.sust_decr_time : note[i].inst_rec.decr_time;
				}
				break;
			case event.ev_volume:
				volume[levent.channel] = levent.data;
				break;
		}
	}

	/**
	 * Computes one stereo sample. Each note has an envelope of 1 until its remaining time drops
	 * below the active decay time, then falls linearly to 0. Example: decay 0.5 s with t2eon 0.25
	 * gives env 0.5.
	 */
	static void doNote()
	{
		sg = sd = 0;
		for (int i = 0; i < nnotes; i++)
		{
			double amp, env, pos;

			int canal = note[i].canal;
			if (is_perc[canal])
			{
				double decr = pedale[canal] ? note[i].perc.sust_decr_time : note[i].perc.decr_time;
				if (note[i].t2eon > decr)
					env = 1;
				else
					env = note[i].t2eon/decr;
				// A hit sample plays at its own rate fe whatever the key; pos is a fractional
				// index into the table.
				pos = note[i].perc.wt.fe*note[i].t;
				// interp reads e[j+1], so pos must stay below length-1. Past the end, t2eon is
				// zeroed, becomes negative after dt is subtracted below, and the note is removed.
				if (pos < note[i].perc.wt.e.length - 1)
				{
					// The wave is normalised by arms, then scaled by channel volume and note
					// velocity, each 0-127.
					amp = volume[canal]/note[i].perc.wt.arms*note[i].volume*env*interp(note[i].perc.wt.e, pos);
					sg += amp*note[i].perc.left;
					sd += amp*note[i].perc.right;
				}
				else
					note[i].t2eon = 0;
			}
			else
			{
				double decr = pedale[canal] ? note[i].inst_rec.sust_decr_time : note[i].inst_rec.decr_time;
				if (note[i].t2eon > decr)
					env = 1;
				else
					env = note[i].t2eon/decr;
				// Playback index scaled by f/ff to transpose the recorded pitch. Example: ff 440,
				// f 880, fe 44100, t 0.001 gives pos 88.2.
				pos = note[i].f/note[i].inst_rec.wt.ff*note[i].t*note[i].inst_rec.wt.fe;
				if (pos < note[i].inst_rec.wt.e.length - 1)
				{
					// rel_amp/a_max gives the loudest record of the instrument a factor of 1.
					amp = volume[canal]/note[i].inst_rec.wt.arms*note[i].inst_rec.rel_amp/note[i].inst.a_max*note[i].volume*env*interp(note[i].inst_rec.wt.e, pos);
					sg += amp*note[i].inst_rec.left;
					sd += amp*note[i].inst_rec.right;
				}
				else
					note[i].t2eon = 0;
			}
			note[i].t += dt;
			note[i].t2eon -= dt;
			if (note[i].t2eon < 0)
			{
				// Removing the note shifts later entries down, and i-- makes the moved note get
				// mixed in this same sample.
				nnotes--;
				for (int j = i; j < nnotes; j++)
					note[j] = note[j + 1];
				i--;
			}
		}
	}

	/**
	 * An event whose bytes end the file is turned into ev_error, so a track must still have bytes
	 * after each event, such as its end-of-track meta.
	 */
	static event evreturn(event levent) throws IOException
	{
		if (inputFile.available() == 0)
			levent.type = event.ev_error;
		return levent;
	}

	/**
	 * Walks the zip entries forward and leaves the stream at the data of the named entry. On false
	 * the stream has reached its end, so callers reopen the URL to search again.
	 */
	static boolean findEntry(ZipInputStream inputZipStream, String name) throws IOException
	{
		ZipEntry entry = inputZipStream.getNextEntry();
		while (entry != null)
		{
			if (entry.getName().equals(name))
				return true;
			inputZipStream.closeEntry();
			entry = inputZipStream.getNextEntry();
		}
		return false;
	}

	/**
	 * Big-endian 32-bit read straight from inputFile, bypassing getchar's pushback. With fewer
	 * than 4 bytes left, it consumes them and returns 0.
	 */
	static int getDWORD() throws IOException
	{
		int remaining = inputFile.available();
		if (remaining < 4)
		{
			inputFile.skip(remaining);
			return 0;
		}
		return (((((inputFile.read()<<8) + inputFile.read())<<8) + inputFile.read())<<8) + inputFile.read();
	}

	/**
	 * MIDI variable-length quantity of up to 4 bytes, 7 bits each, where a set high bit means
	 * another byte follows. Example: 0x81 0x48 gives (1<<7)|0x48 = 200.
	 */
	static int getDeltaSize() throws IOException
	{
		int byteRead = getchar();
		if ((byteRead & (1<<7)) != 0)
		{
			int result = (byteRead & 0x7F)<<7;
			byteRead = getchar();
			if ((byteRead & (1<<7)) != 0)
			{
				result = (result | (byteRead & 0x7F))<<7;
				byteRead = getchar();
				if ((byteRead & (1<<7)) != 0)
				{
					result = (result | (byteRead & 0x7F))<<7;
					byteRead = getchar();
					result |= byteRead & 0x7F;
				}
				else
					result |= byteRead;
			}
			else
				result |= byteRead;
			return result;
		}
		else
			return byteRead;
	}

	/**
	 * Big-endian 16-bit counterpart of getDWORD, with the same short-input behaviour.
	 */
	static int getWORD() throws IOException
	{
		int remaining = inputFile.available();
		if (remaining < 2)
		{
			inputFile.skip(remaining);
			return 0;
		}
		return (inputFile.read()<<8) + inputFile.read();
	}

	/**
	 * Returns the byte pushed back into prev_c first, otherwise the next file byte, or -1 when the
	 * file is exhausted.
	 */
	static int getchar() throws IOException
	{
		int temp = prev_c;

		if (temp != -1)
		{
			prev_c = -1;
			return temp;
		}
		if (inputFile.available() == 0)
			return -1;
		return inputFile.read();
	}

	/**
	 * Linear interpolation between neighbouring table entries. Example: i = 2.25 gives 0.75*e[2] +
	 * 0.25*e[3].
	 */
	static double interp(float e[], double i)
	{
		int j = (int)i;
		return e[j]*(j + 1 - i) + e[j + 1]*(i - j);
	}

	public static void main(String arg[]) throws IOException
	{
		double dt2;
		int tot;
		double maxsyn = 0;
		event first, levent, scur, slast;

		if (arg.length == 0)
		{
			System.out.print("Mid2Wav4 source_file.mid dest_file.wav [l | w]\n\nCreate a 16 bits stereo WAV file (44kHz).\nl : load instrument files locally, w : load instruments data from the Web\n\nCopyright (C) Jane Doe, 2000-2002, all rights reserved.");
			return;
		}
		if (arg.length < 2)
		{
			System.out.print("ERROR: source and/or destination file names missing");
			return;
		}
		if (arg.length > 3)
			System.out.println("WARNING: unused arguments");
		// With "l", instr4.zip is looked up beside the class-path archive as a file: URL;
		// otherwise it is fetched from sitePA.
		if (arg.length == 3 && arg[2].equals("l"))
		{
			int dirOff;
			String dirMark;

			String sep = System.getProperty("file.separator");
			// Absolute-path test: on Windows it checks for a drive mark after the first character,
			// elsewhere for a leading separator. A relative class path gets the working directory
			// prepended.
			if (System.getProperty("os.name").startsWith("Windows"))
			{
				dirOff = 1;
				dirMark = ":\\";
			}
			else
			{
				dirOff = 0;
				dirMark = sep;
			}
			String buf;
			String cp = System.getProperty("java.class.path");
			// the last 12 characters of the class path (the archive file name) are dropped
			if (!cp.substring(dirOff).startsWith(dirMark))
				buf = (System.getProperty("user.dir"))+sep+cp.substring(0, cp.length() - 12);
			else
				buf = cp.substring(0, cp.length() - 12);
			instrFile = "file:///"+buf+"instr4.zip";
		}
		else
			instrFile = sitePA+"instr4.zip";
		try
		{
			inputFile = new FileInputStream(arg[0]);
			tempFile = new RandomAccessFile("mid2wav4.tmp", "rw");
			outputFile = new RandomAccessFile(arg[1], "rw");
			// Opening an existing file in "rw" mode keeps its old bytes, so the output is
			// truncated first.
			outputFile.setLength(0);
		}
		catch (FileNotFoundException e)
		{
			System.out.print("ERROR: cannot open files");
			return;
		}
		if ((mh = readHeader()) == null)
		{
			System.out.print("ERROR: faulty MIDI header");
			return;
		}
		// until a tempo event sets it, a Standard MIDI File plays at 500000 microseconds a quarter note
		tempo = mh.ticks4/(500000*1E-6)*dt;
		// Only types 0 and 1 are accepted.
		if (mh.SMFtype > 1)
		{
			System.out.print("ERROR: cannot process this MIDI file type (2)");
			return;
		}
		// each track is merged into a single list whose dates are relative to the previous event
		for (first = null, tot = 0; tot < mh.tracks; tot++)
		{
			if (seekChunk('M', 'T', 'r', 'k') == 0)
			{
				System.out.print("ERROR: corrupted MIDI file");
				return;
			}
			// scur walks the list built so far and slast is the node before the insertion point,
			// so levent.date is always relative to slast. Example: list delta 100 and new event
			// delta 40 means the event is inserted and the old node's delta becomes 60.
			for (slast = null, scur = first, levent = readEvent(); levent.type != event.ev_error; )
			{
				if (scur == null || scur.date > levent.date)
				{
					// An end of track from a later track is only appended when the list is already
					// used up. That way the merged list keeps a single terminating ev_end event at
					// its very end.
					if (levent.type != event.ev_end || scur == null)
					{
						if (slast == null)
							first = levent;
						else
							slast.suivant = levent;
						slast = levent;
						slast.suivant = scur;
					}
					if (scur != null && levent.type != event.ev_end)
						scur.date -= levent.date;
					if (levent.type == event.ev_end)
						break;
					levent = readEvent();
				}
				else if (scur.type == event.ev_end)
					scur = null;
				else
				{
					// The event falls after scur, so its date is made relative to scur and the
					// walk moves on.
					levent.date -= scur.date;
					slast = scur;
					scur = scur.suivant;
				}
			}
			if (levent.type == event.ev_error)
			{
				System.out.print("ERROR: corrupted MIDI file");
				return;
			}
		}
		inputFile.close();
		System.out.print("Synthesis");
		note = new noteJouee[MAXNOTES];
		levent = first;
		tot = 0;
		// dt2 is the number of ticks left until the next event is due.
		dt2 = first.date;
		// Each iteration produces one output sample. Once ev_end is current, rendering goes on
		// only until its delta has elapsed, and notes still decaying at that point are cut.
		while (levent.type != event.ev_end || dt2 > 0)
		{
			// Every event due by this sample is applied in list order before mixing, so several
			// events with zero delta all take effect together.
			while (dt2 <= 0 && levent.type != event.ev_end)
			{
				doEvent(levent);
				levent = levent.suivant;
				dt2 += levent.date;
			}
			dt2 -= tempo;
			doNote();
			try
			{
				tempFile.writeFloat(sg);
				// maxsyn is the peak absolute value over both channels; dividing by it in
				// write_wave makes the loudest sample full scale.
				if (Math.abs(sg) > maxsyn)
					maxsyn = Math.abs(sg);
				tempFile.writeFloat(sd);
			}
			catch (IOException e)
			{
				System.out.println();
				System.out.print("ERROR: cannot write (disk full ?)");
				return;
			}
			if (Math.abs(sd) > maxsyn)
				maxsyn = Math.abs(sd);
			tot++;
			// A progress dot is printed per second of audio.
			if (tot % fq == 0)
				System.out.print('.');
		}
		// The temp file is read back from the start as float pairs.
		tempFile.seek(0);
		try
		{
			write_wave(tempFile, maxsyn, tot, fq, 16, true);
		}
		catch (IOException e)
		{
			System.out.println();
			System.out.print("ERROR: writing (disk full ?)");
			return;
		}
		tempFile.close();
		outputFile.close();
		(new File("mid2wav4.tmp")).delete();
	}

	/**
	 * e is in [-1, 1] after normalisation. 16-bit output is signed and scaled by 32767; 8-bit
	 * output is unsigned and centred at 128.
	 */
	static void putech(double e, int bitsParSample) throws IOException
	{
		if (bitsParSample == 16)
			writeShort((int)(e*MAXSHORT));
		else
			outputFile.write((int)(e*127 + 128));
	}

	/**
	 * Reads a number that may carry a C-style exponent, which StreamTokenizer splits up. "1.5e-3"
	 * arrives as number 1.5 and word "e-3", because digits and '-' continue a word. "1.5e+3"
	 * arrives as number 1.5, word "e", character '+' and number 3.
	 */
	static boolean readCfloat(StreamTokenizer inputStreamTokenizer) throws IOException
	{
		if (inputStreamTokenizer.nextToken() != StreamTokenizer.TT_NUMBER)
		{
			inputStreamTokenizer.pushBack();
			return false;
		}
		// After a number was pushed back by an earlier call, nextToken returns that token with
		// nval overwritten, so the saved value is used instead.
		double buf = inputStreamTokenizer == pushedTokenizer ? pushedNval : inputStreamTokenizer.nval;
		pushedTokenizer = null;
		if (inputStreamTokenizer.nextToken() == StreamTokenizer.TT_WORD && (inputStreamTokenizer.sval.startsWith("e") || inputStreamTokenizer.sval.startsWith("E")))
		{
			if (inputStreamTokenizer.sval.equals("e") || inputStreamTokenizer.sval.equals("E"))
			{
				if (inputStreamTokenizer.nextToken() == '+' && inputStreamTokenizer.nextToken() == StreamTokenizer.TT_NUMBER)
					inputStreamTokenizer.nval = buf*Math.pow(10, inputStreamTokenizer.nval);
				else
				{
					inputStreamTokenizer.pushBack();
					inputStreamTokenizer.nval = buf;
				}
			}
			else
				try
				{
					// Word forms such as "e-3" or "e5": the exponent is parsed from the characters
					// after the letter.
					inputStreamTokenizer.nval = buf*Math.pow(10, Integer.parseInt(inputStreamTokenizer.sval.substring(1)));
				}
				catch (NumberFormatException e)
				{
					inputStreamTokenizer.nval = buf;
					inputStreamTokenizer.pushBack();
				}
		}
		else
		{
			// The next token is not an exponent, so it is pushed back and nval is restored to the
			// number just read.
			if (inputStreamTokenizer.ttype == StreamTokenizer.TT_NUMBER)
			{
				pushedTokenizer = inputStreamTokenizer;
				pushedNval = inputStreamTokenizer.nval;
			}
			inputStreamTokenizer.pushBack();
			inputStreamTokenizer.nval = buf;
		}
		return true;
	}

	/**
	 * Reads bytes until a handled event is complete. Delta times of skipped events (sysex, other
	 * meta, other controllers) are added into date, so timing stays correct. Example: a skipped
	 * controller at delta 10 and then a note at delta 5 give date 15.
	 */
	static event readEvent() throws IOException
	{
		int command;

		event levent = new event();
		do
		{
			levent.date += getDeltaSize();
			switch ((command = getchar()))
			{
				case 0xF0:
				case 0xF7:
					// The sysex body is skipped by its variable-length size.
					prev_stat = 0;
					inputFile.skip(getDeltaSize());
					break;
				case 0xFF:	/* meta events */
					prev_stat = 0;
					switch (getchar())
					{
						case 0x51:
							levent.data = getDWORD();
							// A tempo meta event must have length 3, and its length byte is read
							// as the top byte of the DWORD. Any other length ends the track
							// (ev_end).
							if (levent.data>>24 == 3)
							{
								levent.data = levent.data&0xFFFFFF;
								levent.type = event.ev_tempo;
							}
							else
								levent.type = event.ev_end;
							return evreturn(levent);
						case 0x2F:
							// End of track must have a zero length byte.
							if (getchar() != 0)
								levent.type = event.ev_error;
							else
								levent.type = event.ev_end;
							return levent;
					}
					// Other meta types are skipped by their variable-length size.
					inputFile.skip(getDeltaSize());
					break;
				default:	/* voice events */
					// Running status: a data byte without a status reuses prev_stat, and is pushed
					// back through prev_c to be read as the first data byte.
					if ((command&0x80) != 0)
						prev_stat = command;
					else
						prev_c = command;
					levent.channel = prev_stat&0xF;
					switch (prev_stat>>4)
					{
						case 0xC:
							levent.type = event.ev_instrument;
							levent.data = getchar();
							return evreturn(levent);
						case 0xD:
							levent.type = event.ev_aftertouch;
							levent.data = getchar();
							return evreturn(levent);
						case 0xE:
							levent.type = event.ev_pitchbend;
							levent.data = getchar();
							// 14-bit value with the low 7 bits first. doEvent has no case for
							// ev_pitchbend, so it has no effect on the sound.
							levent.data |= getchar()<<7;
							return evreturn(levent);
						case 0x9:
							levent.data = getchar();
							levent.data2 = getchar();
							// A note-on with velocity 0 is treated as a note-off.
							if (levent.data2 != 0)
								levent.type = event.ev_noteon;
							else
								levent.type = event.ev_noteoff;
							return evreturn(levent);
						case 0xA:
							levent.type = event.ev_noteaftertouch;
							levent.data = getchar();
							levent.data2 = getchar();
							return evreturn(levent);
						case 0xB:
							switch (getchar())
							{
								case 7:
									levent.type = event.ev_volume;
									levent.data = getchar();
									return evreturn(levent);
								case 64:
									levent.type = event.ev_pedal;
									levent.data = getchar();
									return evreturn(levent);
								case 120:
								case 123:
									levent.type = event.ev_allnotesoff;
									if (getchar() != 0)
										levent.type = event.ev_error;
									return evreturn(levent);
								case 121:
									levent.type = event.ev_controllersoff;
									if (getchar() != 0)
										levent.type = event.ev_error;
									return evreturn(levent);
								// The value byte of an unhandled controller is consumed and
								// reading continues with the next event.
								default:
									getchar();
									break;
							}
							break;
						case 0x8:
							levent.type = event.ev_noteoff;
							levent.data = getchar();
							// The release velocity is read and discarded.
							getchar();
							return evreturn(levent);
						// Reached, for example, when a data byte follows a sysex or meta event,
						// which cleared prev_stat to 0.
						default:
							levent.type = event.ev_error;
							return levent;
					}
			}
		} while (inputFile.available() != 0);
		levent.type = event.ev_error;
		return levent;
	}

	/**
	 * The header chunk must be 6 bytes long: format, track count and ticks per quarter note, each
	 * a big-endian word.
	 */
	static MIDIheader readHeader() throws IOException
	{
		int chunkSize = seekChunk('M', 'T', 'h', 'd');
		if (chunkSize != 6 || inputFile.available() < 6)
			return null;
		MIDIheader mh = new MIDIheader();
		mh.SMFtype = getWORD();
		mh.tracks = getWORD();
		mh.ticks4 = getWORD();
		return mh;
	}

	/**
	 * Parses program.idt: a header line, a record count, then per record two skipped lines, a
	 * sample name and nine non-negative numbers. Samples are shared by name through the
	 * samples_pool list, so each wave is loaded once per instrument. Any parse or I/O failure
	 * returns false.
	 */
	static boolean readinst(int program, instrument ins)
	{
		URL u;
		try
		{
			u = new URL(instrFile);
			InputStream inputStream = u.openStream();
			ZipInputStream inputZipStream = new ZipInputStream(inputStream);
			// If the numbered entry is missing, the stream is reopened, because a ZipInputStream
			// only reads forward, and instrument 0 is used instead. program is then set to 0 so the
			// sample names match.
			if (!(findEntry(inputZipStream, program+".idt")))
			{
				inputZipStream.close();
				inputStream = u.openStream();
				inputZipStream = new ZipInputStream(inputStream);
				if (!(findEntry(inputZipStream, "0.idt")))
				{
					inputZipStream.close();
					return false;
				}
				else
					program = 0;
			}
			StreamTokenizer t = new StreamTokenizer(new InputStreamReader(inputZipStream));
			skipLine(t);
			if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval <= 0)
				return false;
			ins.E = new enregistrement[(int)t.nval];
			ins.samples_pool = null;
			ins.a_max = 0;
			for (int i = 0; i < ins.E.length; i++)
			{
				ins.E[i] = new enregistrement();
				skipLine(t);
				skipLine(t);
				if (t.nextToken() != StreamTokenizer.TT_WORD)
					return false;
				echantillon ech;
				for (ech = ins.samples_pool; ech != null && !(ech.name.equals(t.sval)); ech = ech.next);
				if (ech == null)
				{
					ech = new echantillon();
					if (!readsample(ech, program+"."+t.sval+".wt"))
						return false;
					ech.name = t.sval;
					ech.next = ins.samples_pool;
					ins.samples_pool = ech;
				}
				ins.E[i].wt = ech;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].note1 = (short)t.nval;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].note2 = (short)t.nval;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].rel_amp = (float)t.nval;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].decr_time = (float)t.nval;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].sust_decr_time = (float)t.nval;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].vbr_freq = (float)t.nval;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].vbr_amp = (float)t.nval;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].left = (float)t.nval;
				if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
					return false;
				ins.E[i].right = (float)t.nval;
				// Pan values are normalised so left+right = 1; for example 3 and 1 become 0.75 and
				// 0.25.
				double buf = ins.E[i].left + ins.E[i].right;
				ins.E[i].left /= buf;
				ins.E[i].right /= buf;
				// a_max is the largest rel_amp, used by doNote to normalise the records.
				if (ins.a_max < ins.E[i].rel_amp)
					ins.a_max = ins.E[i].rel_amp;
			}
			inputZipStream.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Loads the hit sample for the key, falling back to entry 76, then the .pdt parameters with
	 * the same fallback. The two fallbacks are chosen independently.
	 */
	static boolean readperc(int demi_ton, percussion perc)
	{
		URL u;
		perc.wt = new echantillon();
		if (!(readsample(perc.wt, demi_ton + ".hit")))
			if (!(readsample(perc.wt, "76.hit")))
				return false;
		try
		{
			u = new URL(instrFile);
			InputStream inputStream = u.openStream();
			ZipInputStream inputZipStream = new ZipInputStream(inputStream);
			if (!(findEntry(inputZipStream, demi_ton+".pdt")))
			{
				inputZipStream.close();
				inputStream = u.openStream();
				inputZipStream = new ZipInputStream(inputStream);
				if (!(findEntry(inputZipStream, "76.pdt")))
				{
					inputZipStream.close();
					return false;
				}
			}
			StreamTokenizer t = new StreamTokenizer(new InputStreamReader(inputZipStream));
			skipLine(t);
			if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
				return false;
			perc.decr_time = (float)t.nval;
			if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
				return false;
			perc.sust_decr_time = (float)t.nval;
			if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
				return false;
			perc.left = (float)t.nval;
			if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
				return false;
			perc.right = (float)t.nval;
			inputZipStream.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Parses a wave table: a header line, the rate fe, a count n, n floats, then arms and ff. The
	 * try-with-resources closes the stream on every return path.
	 */
	static boolean readsample(echantillon ech, String name)
	{
		try (ZipInputStream inputZipStream = new ZipInputStream(new URL(instrFile).openStream()))
		{
			findEntry(inputZipStream, name);
			StreamTokenizer t = new StreamTokenizer(new InputStreamReader(inputZipStream));
			skipLine(t);
			if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval < 0)
				return false;
			ech.fe = (int)t.nval;
			if (t.nextToken() != StreamTokenizer.TT_NUMBER || t.nval <= 0)
				return false;
			ech.e = new float[(int)t.nval];
			for (int i = 0; i < ech.e.length; i++)
			{
				if (!(readCfloat(t)))
					return false;
				ech.e[i] = (float)t.nval;
			}
			if (!(readCfloat(t)) || t.nval < 0)
				return false;
			ech.arms = (float)t.nval;
			if (!(readCfloat(t)) || t.nval < 0)
				return false;
			ech.ff = (float)t.nval;
			inputZipStream.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Each chunk is a 4-character id and a big-endian size. Chunks that do not match are skipped.
	 * The size is returned with the stream at the chunk data, or 0 when no match remains.
	 */
	static int seekChunk(char c0, char c1, char c2, char c3) throws IOException
	{
		char d[] = new char[4];
		while (inputFile.available() >= 8)
		{
			d[0] = (char)inputFile.read();
			d[1] = (char)inputFile.read();
			d[2] = (char)inputFile.read();
			d[3] = (char)inputFile.read();
			int size = getDWORD();
			if (d[0] == c0 && d[1] == c1 && d[2] == c2 && d[3] == c3)
				return size;
			inputFile.skip(size);
		}
		return 0;
	}

	/**
	 * Line ends are only significant inside this method, so everywhere else they count as
	 * whitespace. Hitting EOF throws an IOException, which the readers turn into false.
	 */
	static void skipLine(StreamTokenizer t) throws IOException
	{
		t.eolIsSignificant(true);
		for (;;)
		{
			if (t.nextToken() == StreamTokenizer.TT_EOL)
				break;
			if (t.ttype == StreamTokenizer.TT_EOF)
				throw new IOException();
		}
		t.eolIsSignificant(false);
	}

	/**
	 * WAVE fields are little-endian, while RandomAccessFile's own writeInt and writeShort write
	 * big-endian, so bytes are written one at a time.
	 */
	static void writeInt(int value) throws IOException
	{
		writeShort(value&0xFFFF);
		writeShort(value>>16&0xFFFF);
	}

	static void writeShort(int value) throws IOException
	{
		outputFile.write(value&0xFF);
		outputFile.write(value>>8&0xFF);
	}

	static void write_wave(RandomAccessFile tempFile, double max, int n, int fq, int bitsParSample, boolean stereo)
	throws IOException
	{
		n &= ~1;	// round the sample count down to an even number
		int blockAlign = (stereo ? 2 : 1)*(bitsParSample == 16 ? 2 : 1);
		int dataSize = n*blockAlign;
		// 36 covers the bytes after the RIFF size field up to the data: "WAVE", the fmt chunk
		// (8+16) and the data header (8). Example: n = 44100 in 16-bit stereo gives blockAlign 4,
		// dataSize 176400 and waveSize 176436.
		int waveSize = dataSize + 36;
		int fmtSize = 16;
		outputFile.writeBytes("RIFF");
		writeInt(waveSize);
		outputFile.writeBytes("WAVEfmt ");
		writeInt(fmtSize);
		writeShort(1);
		writeShort(stereo ? 2 : 1);
		writeInt(fq);
		// Byte rate, e.g. 44100*4 = 176400 for 16-bit stereo.
		writeInt(fq*blockAlign);
		writeShort(blockAlign);
		writeShort(bitsParSample);
		outputFile.writeBytes("data");
		writeInt(dataSize);
		System.out.print("\nWriting");
		for (int i = 0; i < n; i++)
		{
			if (i%Mid2Wav4.fq == 0)
				System.out.print(".");
			// Each frame in the temp file is a left float followed by a right float, written by
			// main.
			float sgtemp = tempFile.readFloat();
			float sdtemp = tempFile.readFloat();
			if (stereo)
			{
				putech(sgtemp/max, bitsParSample);
				putech(sdtemp/max, bitsParSample);
			}
			else
				putech((sgtemp + sdtemp)/2/max, bitsParSample);
		}
	}
}
