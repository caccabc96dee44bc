/*
 * Rebuilds the application-wide NApplication.MINIBAR_STATUS from a SAX stream of product and room
 * data. Children of a "prod" element become Product entries whose quantity is their text. Each
 * child of a "room" element becomes a Room holding RoomProduct entries plus a total bill and
 * amount. The work is a small state machine: flags record whether parsing is inside "prod" or
 * "room", and RoomSection says which part of a room element comes next. startElement advances the
 * state, characters stores trimmed text in the field the state selects, and endElement commits
 * finished objects to the shared status. All state lives in instance fields, so one handler serves
 * one parse at a time.
 */
package at.newvoice.mobicall.xml;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.records.MiniBarStatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MinibarStatusHandler extends DefaultHandler {

	/**
	 * Set by the opening "prod" or "room" tag and cleared by its closing tag; they decide whether
	 * an unknown tag is read as a product or as part of a room.
	 */
	private boolean mInProduct = false;
	private boolean mInRoom = false;
	/**
	 * True only between a product's opening tag and the next text event, so just the first text
	 * chunk becomes the quantity.
	 */
	private boolean mInProductQuantity = false;
	private RoomSection mRoomSec;
	private MiniBarStatus.Product mProduct = null;
	private MiniBarStatus.Room mRoom = null;
	private MiniBarStatus.Room.RoomProduct mRoomProduct = null;
	/**
	 * Hold the tag names of the open product and room, so endElement can recognise their matching
	 * closing tags.
	 */
	private String mActualProduct = null;
	private String mActualRoom = null;

	/**
	 * Stages of a room element in document order: the room tag itself, then product names, their
	 * amount and bill, and finally the room's total bill and amount.
	 */
	private enum RoomSection {
		number, 
		productname, 
		productamount, 
		productbill, 
		producttotal,
		totalbill, 
		totalamount
	}

	@Override
	public void startDocument() throws SAXException
	{
		// initialize minibar status
		if (NApplication.MINIBAR_STATUS == null)
		{
			// An existing status object is cleared rather than replaced, so code already holding
			// the reference sees the new contents.
			NApplication.MINIBAR_STATUS = new MiniBarStatus();
		}
		else 
		{
			NApplication.MINIBAR_STATUS.clear();
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (localName.equals("prod"))
		{
			mInProduct = true;
		}
		else if (localName.equals("room"))
		{
			mInRoom = true;
			mRoomSec = RoomSection.number;
		}
		else if (localName.equals("total"))
		{
			// A "total" tag switches the room into its totals part; a following "bill" tag moves
			// to totalbill and then "amount" to totalamount.
			mRoomSec = RoomSection.producttotal;
		}
		else if (mInProduct)
		{
			// Any child of "prod" counts as a product. Its tag name becomes the display name with
			// underscores turned into spaces, so <Coca_Cola> gives "Coca Cola".
			mActualProduct = localName;
			mProduct = new MiniBarStatus.Product();
			mInProductQuantity = true;
			mProduct.Name = localName.replace("_", " ");
		}
		else if (mInRoom)
		{
			switch (mRoomSec)
			{
			case number:
				mActualRoom = localName;
				mRoom = new MiniBarStatus.Room();
				// The room number is the tag name minus its first five characters, so a tag
				// room_101 yields "101". A name shorter than five characters throws
				// StringIndexOutOfBoundsException.
				mRoom.Number = localName.substring(5);
				mRoomSec = RoomSection.productname;
				break;
			case productname:
				if (localName.equals("amount"))
				{
					mRoomSec = RoomSection.productamount;
				}
				else
				{
					mRoomProduct = new MiniBarStatus.Room.RoomProduct();
					mRoomProduct.productName = localName.replace("_", " ");
					// Remembering the product tag lets endElement add the product to the room when
					// that tag closes.
					mActualProduct = localName;
				}
				break;
			case productamount:
				if (localName.equals("bill"))
				{
					mRoomSec = RoomSection.productbill;
				}
				break;
			case producttotal:
				if (localName.equals("bill"))
				{
					mRoomSec = RoomSection.totalbill;
				}
				break;
			case totalbill:
				if (localName.equals("amount"))
				{
					mRoomSec = RoomSection.totalamount;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		if (localName.equals("prod"))
		{
			mInProduct = false;
		}
		else if (mInProduct && mActualProduct != null && localName.equals(mActualProduct))
		{
			// A product is committed only on its own closing tag, after characters has filled in
			// the quantity.
			NApplication.MINIBAR_STATUS.addProduct(mProduct);
		}
		else if (mInRoom && mActualProduct != null && localName.equals(mActualProduct))
		{
			mRoom.roomProductList.add(mRoomProduct);
			// Returning to productname lets the next sibling tag start a new RoomProduct.
			mRoomSec = RoomSection.productname;
		}
		else if (localName.equals("room"))
		{
			mInRoom = false;
		}
		else if (localName.equals("bill") && mRoomSec == RoomSection.productamount)
		{
			mRoomSec = RoomSection.productname;
		}
		else if (mActualRoom != null && localName.equals(mActualRoom))
		{
			// Closing the room tag commits the room and resets to number, so the next room element
			// starts a fresh Room.
			mRoomSec = RoomSection.number;
			NApplication.MINIBAR_STATUS.addRoom(mRoom);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		String buf = new String(ch, start, length).trim();
		if (mInProductQuantity)
		{
			mProduct.Quantity = buf;
			mInProductQuantity = false;
		}
		else if (mInRoom && buf.length() > 0)
		{
			switch (mRoomSec)
			{
			case productamount:
				mRoomProduct.amount = buf;
				break;
			case productbill:
				mRoomProduct.bill = buf;
				break;
			case totalbill:
				mRoom.totalBill = buf;
				break;
			case totalamount:
				mRoom.totalAmount = buf;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}
}
