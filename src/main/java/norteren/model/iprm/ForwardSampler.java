/*
 * A sampler that keeps all of AbstractSampler's behaviour and accepts every sample: isValidSample
 * returns true whatever the sample number or the current and previous samples hold.
 */
package norteren.model.iprm;

import abstractmodeller.throwables.exceptions.InCompatibleException;

import java.util.ArrayList;
import java.util.Hashtable;

public class ForwardSampler  extends AbstractSampler {

	public ForwardSampler(int burnInSamples, int postBurnInSamples, boolean multithreading, EMFCommunicator communicator) {
		super(burnInSamples, postBurnInSamples, multithreading, communicator);
	}

	@Override
	protected boolean isValidSample(int num, ArrayList<IPrmClass> model, Hashtable<IPrmAttribute, Object> currentSample, 
			Hashtable<IPrmAttribute, Object> previousSample) throws InCompatibleException { 
		return true;
	}
}
