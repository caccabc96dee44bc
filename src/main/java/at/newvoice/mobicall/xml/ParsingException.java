package at.newvoice.mobicall.xml;

/**
 * An ParsingException.  
 */
public class ParsingException extends Exception
{
    private static final long serialVersionUID = 7308631903817697579L;

	/**
     * Default Constructor for {@linkplain ParsingException}
     * 
     */
    public ParsingException()
    {
        super();
    }

    
    /** 
     * Constructor for {@linkplain ParsingException} 
     * 
     * @param message 
     * 			as {@link String}
     */
    public ParsingException(String message) 
    {
        super(message);
    }

    /** 
     * Constructor for {@linkplain ParsingException}
     * 
     * @param message
     * 			as {@link String}
     * @param cause
     * 			{@link Throwable}
     */
    public ParsingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /** 
     * Constructor for {@linkplain ParsingException}
     * 
     * @param cause
     * 			{@link Throwable}
     */
    public ParsingException(Throwable cause)
    {
        super(cause);
    }
}
