/*
 * Holds one message (an id, a type, its text and an optional byte section) and turns it into two
 * forms: an Android Parcel for passing between components, and a tagged string from
 * getEncapsulateData in which the text is encrypted through CryptoTools. writeToParcel and the
 * private Parcel constructor must keep the same order: id, type code, data length, data. Only
 * those four values cross the parcel. The sent flag, the byte section and the payload take their
 * defaults in the rebuilt copy.
 */
package com.telvonor.mimusops.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvonor.mimusops.mobile.enumerates.MessageTags;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.utils.CryptoTools;

import java.io.ByteArrayOutputStream;

public class Message implements Parcelable, Cloneable
{
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>()
			{
		@Override
		public Message createFromParcel (Parcel in)
		{
			return new Message(in);
		}

		@Override
		public Message[] newArray (int size)
		{
			return new Message[size];
		}
			};

			private int _id;

			private boolean isSended = false;

			private MessageType _type;

			private String _data;

			private int _sizeData;

			private StringBuffer _bytesData;

			/**
			 * Byte section length. A value above zero makes getEncapsulateData and toString add
			 * the byte section, and then _bytesData must be set.
			 */
			private int _sizeByte;

			private ByteArrayOutputStream _payload;

			private Message (Parcel in)
			{
				_id = in.readInt();
				_type = MessageType.resolveType(in.readInt());
				_sizeData = in.readInt();
				_data = in.readString();
			}

			/**
			 * Leaves type and data null, so both must be set before writeToParcel,
			 * getEncapsulateData or toString, which all dereference them.
			 */
			public Message ()
			{

			}

			public Message (MessageType type, String data)
			{
				// Keeps the low 28 bits of the clock, so the id is never negative and stays below
				// 268,435,456. The same ids come round every 2^28 ms, about 74.6 hours.
				_id = (int)(System.currentTimeMillis() & 0xfffffffL);
				_type = type;
				_data = data;
				// Length of the plain text. A null data argument throws here.
				_sizeData = data.length();
			}
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		dest.writeInt(_id);
		dest.writeInt(_type.get_code());
		// Writes the current length of _data rather than _sizeData, so the rebuilt copy's size
		// matches its text even after set_data.
		dest.writeInt(_data.length());
		dest.writeString(_data);
	}

	public int get_id ()
	{
		return _id;
	}

	public void set_id (int _id)
	{
		this._id = _id;
	}

	public MessageType get_type ()
	{
		return _type;
	}

	public void set_type (MessageType _type)
	{
		this._type = _type;
	}

	public String get_data ()
	{
		return _data;
	}

	public void set_data (String _data)
	{
		this._data = _data;
	}

	public int get_sizeData ()
	{
		return _sizeData;
	}

	public void set_sizeData (int _sizeData)
	{
		this._sizeData = _sizeData;
	}

	public StringBuffer get_bytesData ()
	{
		return _bytesData;
	}

	public void set_bytesData (StringBuffer _bytesData)
	{
		this._bytesData = _bytesData;
	}

	public int get_sizeByte ()
	{
		return _sizeByte;
	}

	public void set_sizeByte (int _sizeByte)
	{
		this._sizeByte = _sizeByte;
	}
	
	public boolean isSended ()
	{
		return isSended;
	}

	public void setSended (boolean isSended)
	{
		this.isSended = isSended;
	}

	/**
	 * Object.clone copies field references, so the clone shares _bytesData and _payload with this
	 * message.
	 */
	public Object clone () throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public String getEncapsulateData () throws FunctionalException
	{
		StringBuffer buff = new StringBuffer(512);
		buff.append(MessageTags.TAG_START.get_code());
		buff.append(_id);
		buff.append(MessageTags.TAG_ID.get_code());
		buff.append(_type.get_code());
		buff.append(MessageTags.TAG_TYPE.get_code());

		// The size written next counts the encrypted text, not _sizeData, so a reader can cut out
		// exactly the encrypted part. With no byte section the layout is START, id, ID, type code,
		// TYPE, encrypted length, SIZE_DATA, encrypted text, DATA_END, END, each tag written as
		// its code.
		String encryptData = CryptoTools.cryptedString(_data);
		buff.append(encryptData.length());
		buff.append(MessageTags.TAG_SIZE_DATA.get_code());
		buff.append(encryptData);
		buff.append(MessageTags.TAG_DATA_END.get_code());

		if (_sizeByte > 0)
		{
			buff.append(_sizeByte);
			buff.append(MessageTags.TAG_SIZE_BYTE.get_code());
			buff.append(_bytesData.toString());
			buff.append(MessageTags.TAG_BYTE_END.get_code());
		}
		buff.append(MessageTags.TAG_END.get_code());
		return buff.toString();
	}

	@Override
	public String toString ()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ID:");
		sb.append(_id);
		sb.append("|");
		sb.append("TYPE:");
		sb.append(_type.get_code());
		sb.append("|");
		sb.append("SIZEDATA:");
		sb.append(_sizeData);
		sb.append("|");
		sb.append("DATA:");
		sb.append(_data);

		// Same rule as the encapsulated form: the byte section appears only for a positive size.
		if (_sizeByte > 0)
		{
			sb.append("|");
			sb.append("SIZEBYTE:");
			sb.append(_sizeByte);
			sb.append("|");
			sb.append("BYTE:");
			sb.append(_bytesData.toString());
		}

		return sb.toString();
	}

	public ByteArrayOutputStream get_payload ()
	{
		return _payload;
	}

	public void set_payload (ByteArrayOutputStream _payload)
	{
		this._payload = _payload;
	}
}
