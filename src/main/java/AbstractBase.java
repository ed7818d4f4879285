/**
 * Abstract class with no fields, methods or declared constructors.
 */
public abstract class AbstractBase
{
}
