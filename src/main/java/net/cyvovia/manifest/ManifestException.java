package net.cyvovia.manifest;

/**
 * Exception specific to Manifest Operations, usually being used during Validation of the Manifest.
 */
public class ManifestException extends Exception {
    
    /**
     * No way to create an empty Manifest Exception
     */
    @SuppressWarnings("unused")
    private ManifestException() {}
    
    /**
     * Constructs an Exception with the given message, and the given root cause
     * @param detailMessage Detail Message about the reason for Failure
     * @param throwable The next level up, or root cause why this exception being thrown
     */
    public ManifestException( final String detailMessage, final Throwable throwable ) {
        // Keeps the underlying JSON or reflection failure as the cause, so it shows up in the
        // logged stack trace.
        super( detailMessage, throwable );
    }

    /**
     * Constructs an Exception with the given message
     * @param detailMessage Detail Message about the reason for Failure
     */
    public ManifestException( final String detailMessage ) {
        // For rule violations that have no underlying exception, such as an empty TabItems array.
        super( detailMessage );
    }

}
