package event;

/** A text on the screen; texts chained by setNext are shown one after another. */
public final class TextEvent
{
	private String text;
	private TextEvent next;

	public TextEvent(String text)
	{
		this.text = text;
	}

	public final String getText() { return text; }
	public final TextEvent getNext() { return next; }
	public final void setNext(TextEvent next) { this.next = next; }
}
