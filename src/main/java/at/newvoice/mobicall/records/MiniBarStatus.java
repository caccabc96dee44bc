/*
 * Collects the products and rooms of a minibar report in two lists, filled one entry at a time by
 * the add methods, emptied together by clear and formatted as indented text by toString. Rooms are
 * reached by position, and each room carries its own per-product lines and totals.
 */
package at.newvoice.mobicall.records;

import java.util.ArrayList;

public class MiniBarStatus {
	
	private ArrayList<Product> mMinibarProducts = null;
	
	private ArrayList<Room> mRooms = null;
	
	public MiniBarStatus()
	{
		mMinibarProducts = new ArrayList<Product>();
		mRooms = new ArrayList<Room>();
	}
	
	public void clear()
	{
		mMinibarProducts.clear();
		mRooms.clear();
	}
	
	public void addProduct(Product product)
	{
		mMinibarProducts.add(product);
	}
	
	public void addRoom(Room room)
	{
		mRooms.add(room);
	}
	
	/**
	 * Returns the field itself, so changes the caller makes to the list show up here.
	 */
	public ArrayList<Product> getProducts()
	{
		return mMinibarProducts;
	}
	
	public int MinibarRoomSize()
	{
		return mRooms.size();
	}
	
	/**
	 * Valid indexes run from 0 to MinibarRoomSize() minus one; any other index makes ArrayList.get
	 * throw IndexOutOfBoundsException.
	 */
	public String getRoomNumer(int index)
	{
		return mRooms.get(index).Number;
	}
	
	public Room getRoom(int index)
	{
		return mRooms.get(index);
	}
	
	/**
	 * A room "12" with the line "Cola", "2", "5.00" and totals "2", "5.00" prints "  Number:12",
	 * then "    Cola - 2 - 5.00", then "  Total: 2 - 5.00"; null fields print as "null".
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("Products:\n");
		result.append("Product Name - Amount\n");
		for (Product pr : mMinibarProducts)
		{
			result.append("  ");
			result.append(pr.Name);
			result.append(" - ");
			result.append(pr.Quantity);
			result.append("\n");
		}
		
		result.append("Rooms:\n");
		for (Room ro : mRooms)
		{
			result.append("  Number:");
			result.append(ro.Number);
			result.append("\n");
			
			for (Room.RoomProduct rop : ro.roomProductList)
			{
				result.append("    ");
				result.append(rop.productName);
				result.append(" - ");
				result.append(rop.amount);
				result.append(" - ");
				result.append(rop.bill);
				result.append("\n");
			}
			result.append("  Total: ");
			result.append(ro.totalAmount);
			result.append(" - ");
			result.append(ro.totalBill);
			result.append("\n");
		}
		
		return (result.toString());
	}
	
	public static class Product
	{
		public String Name;
		public String Quantity;
	}
	
	public static class Room
	{
		public String Number;
		public String totalAmount;
		public String totalBill;
		
		public ArrayList<RoomProduct> roomProductList = new ArrayList<RoomProduct>();
		
		public static class RoomProduct
		{
			public String productName;
			public String amount;
			public String bill;
		}
	}
	
}
