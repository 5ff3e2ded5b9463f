package unnamed;

import java.io.IOException;

/**
 * Exception thrown when a file is not found.
 * 
 */
public final class MissingFileException extends IOException {

    public MissingFileException(String fileName) {
        
        // The name appears as passed, for example "File a.txt not found".
        super("File " + fileName + " not found");
        
    }

}
