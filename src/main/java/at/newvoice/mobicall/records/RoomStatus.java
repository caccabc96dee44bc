/*
 * Keeps one room's location, subject, booking status and cleaning flag. It defines the booking
 * codes in both string and int form, plus a nine-value status enum with numeric codes 1 to 9.
 */
package at.newvoice.mobicall.records;

public class RoomStatus {
	 public static final String ROOM_FREE = "200";
	 public static final String ROOM_RESERVED = "201";
	 public static final String ROOM_OCCUPIED = "202";

	 public static final int NV_MOBI_ROOM_FREE 			= 200;
	 public static final int NV_MOBI_ROOM_RESERVED 		= 201;
	 public static final int NV_MOBI_ROOM_OCCUPIED		= 202;

	private String		location;
	private String		subject;
	private String		bookstatus;
	private boolean		cleanstatus;
	
	public void setLocation(String location)
	{
		this.location = location;
		
	}
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	/**
	 * Stores the value unchecked into bookstatus, which getBookStatus returns.
	 */
	public void setSubStatus(String bookstatus)
	{
		this.bookstatus = bookstatus;
	}
	
	/**
	 * Only the exact string "1" sets the flag; "0", "01" or " 1" all give false, and a null
	 * argument throws NullPointerException.
	 */
	public void setCleanStatus(String cleanstatus)
	{
		this.cleanstatus = (cleanstatus.equals("1"));
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public String getSubject()
	{
		return subject;
	}
	
	public String getBookStatus()
	{
		return bookstatus;
	}
	
	public boolean hasToBeCleaned()
	{
		return cleanstatus;
	}
	
	public enum nvAHLRoomStatus
	{
		NV_Dirty_Vacant(1),
		NV_Dirty_Occupied(2),
		NV_Clean_Vacant(3),
		NV_Clean_Occupied(4),
		NV_Inspected_Vacant(5),
		NV_Inspected_Occupied(6),
		NV_Dirty_Reserved(7),
		NV_Clean_Reserved(8),
		NV_Inspected_Reserved(9);

		private final int value;
		
		nvAHLRoomStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
}
