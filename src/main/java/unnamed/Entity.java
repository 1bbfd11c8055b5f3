package unnamed;

public class Entity
{
	short[] info;
	
	short[] computeInfo()
	{
		return info;
	}
}
