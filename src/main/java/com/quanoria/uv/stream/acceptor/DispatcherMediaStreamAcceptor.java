/*
 * Forwards every acceptor callback to a wrapped acceptor, running it either inline or as a task on
 * an ExecutorService. With a null executor each call runs at once on the caller's thread. When
 * releaseDispatcher is false the given executor is wrapped with Executors.newNoShutdownExecutor
 * before use, and release shuts down whichever executor this field holds.
 */
package com.quanoria.uv.stream.acceptor;

import com.quanoria.util.Executors;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;

public final class DispatcherMediaStreamAcceptor implements IMediaStreamAcceptor {

	private final IMediaStreamAcceptor acceptor;
	private final ExecutorService dispatcher;

	public DispatcherMediaStreamAcceptor(IMediaStreamAcceptor acceptor, ExecutorService dispatcher, boolean releaseDispatcher) {
		this.acceptor = acceptor;
		// A null dispatcher stays null whatever releaseDispatcher is, which selects inline
		// execution.
		this.dispatcher = releaseDispatcher ? dispatcher : (dispatcher == null ? null : Executors.newNoShutdownExecutor(dispatcher));
	}

	@Override
	public void onAudioData(final MediaData data) {
		execute(new Runnable() {
			@Override
			public void run() {
				acceptor.onAudioData(data);
			}
		});
	}

	@Override
	public void onVideoData(final MediaData data) {
		execute(new Runnable() {
			@Override
			public void run() {
				acceptor.onVideoData(data);
			}
		});
	}

	@Override
	public void onNotify(final Object data) {
		execute(new Runnable() {
			@Override
			public void run() {
				acceptor.onNotify(data);
			}
		});
	}

	@Override
	public void release() {
		// Release is submitted like any other event, so the wrapped acceptor is released and the
		// executor shut down from inside the task.
		execute(new Runnable() {
			@Override
			public void run() {
				acceptor.release();
				if (dispatcher != null) {
					dispatcher.shutdown();
				}
			}
		});
	}

	/**
	 * Synchronized, so submissions from several threads reach the executor one at a time; without
	 * an executor the lock is held while the callback runs.
	 */
	private synchronized void execute(Runnable r) {
		if (dispatcher == null) {
			r.run();
		} else {
			dispatcher.execute(r);
		}
	}

}
