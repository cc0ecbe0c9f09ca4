/*
 * Declares an empty interface, so implementing it adds no methods.
 */
package brinetro.gen.commands;

public interface CommandInterface 
{
}
