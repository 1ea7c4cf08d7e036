/**
 * Wraps one int so it can be stored in a Vector.
 */
class IntValue {
	int value;

	IntValue(int value) {
		this.value = value;
	}
}
