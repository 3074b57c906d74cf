package com.ibm.crossworlds.jdbc.base;

/**
 * One set of parameters of a statement: an input and an output binding per marker.
 */
public class BaseParameters
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private BaseParameter[] inputs;
	private BaseParameter[] outputs;

	public BaseParameters(int count)
	{
		inputs = new BaseParameter[count];
		outputs = new BaseParameter[count];
	}

	/** Number of parameter markers. */
	public int count()
	{
		return inputs.length;
	}

	/**
	 * The binding of parameter index (1-based) for direction 1 (input) or 2 (output), or null
	 * when the parameter is not bound that way.
	 */
	public BaseData get(int index, int direction)
	{
		return (direction == 2) ? outputs[index - 1] : inputs[index - 1];
	}

	public BaseParameter getInput(int index)
	{
		return inputs[index - 1];
	}

	public BaseParameter getOutput(int index)
	{
		return outputs[index - 1];
	}

	public void setInput(int index, BaseParameter parameter)
	{
		inputs[index - 1] = parameter;
	}

	public void setOutput(int index, BaseParameter parameter)
	{
		outputs[index - 1] = parameter;
	}

	/** Removes every input binding; output registrations stay. */
	public void clearInputs()
	{
		for (int i = 0; i < inputs.length; i++)
			inputs[i] = null;
	}

	/** A copy holding the same input bindings and the same output registrations. */
	public BaseParameters copy()
	{
		BaseParameters copy = new BaseParameters(inputs.length);
		System.arraycopy(inputs, 0, copy.inputs, 0, inputs.length);
		System.arraycopy(outputs, 0, copy.outputs, 0, outputs.length);
		return copy;
	}
}
