package com.brilabex.system.subsystems.filetransfer.engine;

/**
 * Holds constants shared by the file transfer engine.
 */
public class TransferConstants {
	/**
	 * The mode a repository is told a transfer opens its file in.
	 */
	public enum Mode {
		Read, Write
	}
}
