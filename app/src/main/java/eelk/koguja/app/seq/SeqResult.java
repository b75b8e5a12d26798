/*
 * Outcome of a sequence run.
 */
package eelk.koguja.app.seq;

public enum SeqResult {
	SeqCompleted, SeqCancelled, SeqFailed
}
