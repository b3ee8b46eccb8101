package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;

/**
 * Exceptions of this type cause the transfer engine to abort the request and set an error code and error message for the job
 */
public class TransferException extends Exception
{
    /**
     * runImpl copies this onto the job as its result code, in place of STATUS_INTERNAL_ERROR.
     */
    private StatusCode code;

    public TransferException(StatusCode code, String message)
    {
        super(message);
        this.code = code;
    }

    public TransferException(StatusCode code, String message, Throwable cause)
    {
        super(message, cause);
        this.code = code;
    }

    public StatusCode getCode()
    {
        return code;
    }
}
