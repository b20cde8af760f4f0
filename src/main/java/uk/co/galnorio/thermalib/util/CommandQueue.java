package uk.co.galnorio.thermalib.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class CommandQueue {

	public interface Command {
		boolean execute();
		boolean isAsync();
		void reportStatus(Status status);
	}

	public static abstract class SyncCommand implements Command {
		@Override public boolean isAsync() { return false; }
	}

	public static abstract class AsyncCommand implements Command {
		@Override public boolean isAsync() { return true; }
	}

	public enum Status {
		SUCCEEDED, FAILED, QUEUE_REJECTED, QUEUE_ACCEPTED, UNKNOWN
	}

	private final Queue<Command> commands = new LinkedList<Command>();
	private Object lock = new Object();
	private boolean ready = false;

	/**Post a command to be executed now, or when submitNext() is called if a
	 * command is already in progress. The command's status is reported via
	 * reportStatus() once it has been executed or queued.
	 */
	public void submit(Command command) {
		Status status = Status.UNKNOWN;

		synchronized (lock) {
			// if a command is already in progress, queue this one. otherwise
			// execute it immediately; an asynchronous one that succeeds sets the
			// flag so that later commands are queued until submitNext() is called.
			if (ready) {
				status = commands.offer(command)
						? Status.QUEUE_ACCEPTED
						: Status.QUEUE_REJECTED;
			} else {
				// execute() runs while the lock is held, so a slow command blocks every other
				// submit() and submitNext() caller until it returns. A failure leaves the flag
				// clear, so the next submit() also executes immediately.
				if (command.execute()) {
					status = Status.SUCCEEDED;

					// only an asynchronous command is still in progress: a synchronous one has
					// finished, and no callback will call submitNext() for it.
					ready = command.isAsync();
				} else {
					status = Status.FAILED;
				}
			}
		}

		// notify the caller of the status outside of the lock to help prevent
		// dead-locks with callers that lock their end and call submitNext().
		command.reportStatus(status);
	}

	/**Command the CommandQueue to start processing pending commands. This
	 * function is synchronised with the submit method, as a result, only one of
	 * these two functions can operate at one time.
	 */
	public void submitNext() {
		Command command = null;
		// Failed commands are collected in execution order so they can be reported after the lock
		// is released.
		List<Command> callStatuses = new ArrayList<Command>();

		synchronized (lock) {
			if (ready) {
				// execute queued commands up to and including the next asynchronous
				// command that succeeds. successful synchronous commands are not
				// reported.
				while ((command = commands.poll()) != null) {
					if (command.execute()) {
						if (command.isAsync()) {
							break;
						}
					} else {
						// cache failures to report after the lock has been dropped.
						callStatuses.add(command);
					}
				}

				// if the queue is now empty clear the flag, otherwise it stays set
				// so that the next call continues processing the queue.
				if (command == null) { ready = false; }
			}
		}

		// the lock has been released, so report the asynchronous command that
		// stopped processing as succeeded and the failed commands as failed.
		if (command != null) {
			// The stopping async command is reported before any failures that ran ahead of it.
			command.reportStatus(Status.SUCCEEDED);
		}

		for (Command c : callStatuses) {
			c.reportStatus(Status.FAILED);
		}
	}

	public void reset() {
		synchronized (lock) {
			commands.clear();
		}
	}

	// the returned size may already be out of date when the caller reads it.
	public int size() { synchronized (lock) { return commands.size(); } }
}
