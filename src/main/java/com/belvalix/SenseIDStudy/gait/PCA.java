/*
 * Fits a principal-component basis to data whose rows are variables and whose columns are samples,
 * then projects data onto that basis. The constructor centres each row on its mean, takes the SVD
 * of the centred matrix and keeps the transposed left singular vectors, so each row of mComponents
 * is one principal axis. Both transform overloads subtract the same stored means before
 * multiplying by that basis. Data passed to either transform must therefore use the fitted row
 * order.
 */
package com.belvalix.SenseIDStudy.gait;

import java.io.Serializable;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class PCA implements Serializable {

    /**
     * One row per principal axis, in the decreasing singular-value order the SVD returns.
     */
    private RealMatrix mComponents;
    private double[] mMean;

    public PCA(double [][] data) {

        mMean = new double[data.length];

        double [][] dataNormalised = new double[data.length][data[0].length];

        for (int i=0; i<mMean.length; ++i) {

            mMean[i] = 0;

            for (int j=0; j<data[i].length; ++j) {
                mMean[i] += data[i][j];
            }

            mMean[i] /= data[i].length;

            for (int j=0; j<data[i].length; ++j) {
                dataNormalised[i][j] = data[i][j] - mMean[i];
            }
        }

        SingularValueDecomposition svd = new SingularValueDecomposition( MatrixUtils.createRealMatrix(dataNormalised) );
        mComponents = svd.getUT();
    }

    /**
     * Restores a fitted model from stored axes and means without refitting; mean needs one entry
     * per variable row.
     */
    public PCA(double [][] components, double[] mean) {
        mComponents = MatrixUtils.createRealMatrix(components);
        mMean = mean;
    }

    public double[][] transform(double[][] data) {

        double [][] dataNormalised = new double[data.length][data[0].length];

        for (int i=0; i<mMean.length; ++i) {

            for (int j=0; j<data[i].length; ++j) {
                dataNormalised[i][j] = data[i][j] - mMean[i];
            }
        }

        // Computes components × centred data, so output row k holds every sample's coordinate on
        // axis k.
        RealMatrix pca = mComponents.multiply(MatrixUtils.createRealMatrix(dataNormalised));
        return pca.getData();
    }

    public double[] transform(double[] data) {

        RealVector dataVector = MatrixUtils.createRealVector(data);
        // Vector subtraction throws a commons-math dimension exception if data and mMean differ in
        // length.
        RealVector dataNormalised = dataVector.subtract(MatrixUtils.createRealVector(mMean));
        RealMatrix dataMatrix = MatrixUtils.createRealMatrix(data.length, 1);
        dataMatrix.setColumn(0, dataNormalised.toArray());

        RealMatrix pca = mComponents.multiply(dataMatrix);
        return pca.getColumn(0);
    }
}
