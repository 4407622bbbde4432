package org.elneza.jbwatcher;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.input.TailerListenerAdapter;
import org.elneza.gui.Splash;

/**
 * Buffers tailed log lines and replays them one by one to stderr and the splash screen; the loaded
 * flag is set by the tailer thread and read by others.
 */
public class LogTailer extends TailerListenerAdapter implements Runnable {
	private volatile boolean loaded = false;
	private ConcurrentLinkedQueue<String> q;
	private Splash sp;
	private boolean running;
	
	public LogTailer(Splash sp) {
		super();
		this.q = new ConcurrentLinkedQueue<String>();
		this.sp = sp;
	}

	public void handle(String line) {
		if (!loaded) {
			// Queue every line up to the marker, the marker line included; the tailer goes on after it.
			q.add(line);
			// Once true it stays true; later lines never reset it.
			loaded = line.contains("Initial data structure loaded");
		}
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			// The loaded message is reported once the queued lines have been shown, and the loop ends.
			if (loaded && q.isEmpty()) {
				running = false;
				report("JBOSS LOADED !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}

			String s = q.poll();

			if (s != null) {

				report(s);

				try {
					// Spaces out splash updates so each line stays visible briefly.
					Thread.sleep(30);
				} catch (InterruptedException e) {

				}

			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void report(String string) {
		System.err.println(string);
		sp.report(string);
	}

	public boolean isLoaded() {
		return loaded;
	}
}
